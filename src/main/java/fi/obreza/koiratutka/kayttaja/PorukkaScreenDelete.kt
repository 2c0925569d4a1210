/*
 * Deletes the given group by passing only its id to the client.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenDelete(api: PorukkaApi, group: PorukkaApi.Group) {
    api.delete(group.id)
}
