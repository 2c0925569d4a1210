/*
 * Does nothing and returns at once, with no suspension and no effect.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenNoop() {
}
