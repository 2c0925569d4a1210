/*
 * Leaves the given group by passing only its id to the client.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenLeave(api: PorukkaApi, group: PorukkaApi.Group) {
    api.leave(group.id)
}
