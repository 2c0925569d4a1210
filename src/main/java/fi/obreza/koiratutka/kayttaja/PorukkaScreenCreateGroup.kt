/*
 * Asks the group client to create a group with the given name.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenCreateGroup(api: PorukkaApi, name: String) {
    api.createGroup(name)
}
