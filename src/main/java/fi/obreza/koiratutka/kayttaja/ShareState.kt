/*
 * Sharing status snapshot for observers; the defaults describe an idle state.
 */
package fi.obreza.koiratutka.kayttaja

data class ShareState(
    val running: Boolean = false,
    val lastSentAtMs: Long? = null,
    val error: String? = null,
)
