package fi.obreza.koiratutka.kayttaja

/**
 * Jako-ohjaimen mallitila.
 * [status] on valmiiksi suomenkielinen tila-/virheteksti tai `null`.
 */
data class ShareControl(
    val on: Boolean,
    val busy: Boolean,
    val status: String?,
    val onToggle: () -> Unit,
)
