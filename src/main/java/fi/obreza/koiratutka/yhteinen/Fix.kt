package fi.obreza.koiratutka.yhteinen

/** Yksi GPS-sijainti; puuttuvat arvot ovat null. */
data class Fix(
    val timeMillis: Long,
    val latitude: Double,
    val longitude: Double,
    /** m/s */
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    /** metreinä */
    val accuracy: Float?,
    /** akun varaus prosentteina */
    val battery: Int?,
    val charging: Boolean,
)
