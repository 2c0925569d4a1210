/*
 * Asks the client for a new code for the group's id.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenNewCode(api: PorukkaApi, group: PorukkaApi.Group) {
    api.newCode(group.id)
}
