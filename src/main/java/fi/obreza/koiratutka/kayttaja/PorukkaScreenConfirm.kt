/*
 * Runs the given Confirm in the caller's coroutine; its exceptions propagate unchanged.
 */
package fi.obreza.koiratutka.kayttaja

internal suspend fun porukkaScreenConfirm(c: Confirm) {
    c.run()
}
