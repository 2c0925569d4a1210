/*
 * Removes one member from a group, passing both ids to the client.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenRemoveMember(
    api: PorukkaApi,
    group: PorukkaApi.Group,
    member: PorukkaApi.Member,
) {
    api.removeMember(group.id, member.id)
}
