package fi.obreza.koiratutka.yhteinen

import java.security.SecureRandom

/** Koodi, jolla koiran tutkapuhelin paritetaan: laitteen yksilöllinen tunnus tekstinä. */
data class PairingCode(val uniqueId: String) {
    override fun toString() = uniqueId

    companion object {
        // Ei helposti sekoittuvia merkkejä (0/O, 1/I).
        private const val MERKIT = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val PITUUS = 12
        private val random = SecureRandom()

        /** Uusi satunnainen laitetunnus. */
        fun newDeviceId(): String = String(CharArray(PITUUS) { MERKIT[random.nextInt(MERKIT.length)] })
    }
}
