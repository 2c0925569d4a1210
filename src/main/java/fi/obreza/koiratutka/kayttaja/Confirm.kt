package fi.obreza.koiratutka.kayttaja

/** Vahvistusikkunan otsikko, teksti, hyväksyntäpainikkeen teksti ja hyväksyttäessä suoritettava toiminto. */
internal data class Confirm(
    val title: String,
    val text: String,
    val action: String,
    val run: suspend () -> Unit,
)
