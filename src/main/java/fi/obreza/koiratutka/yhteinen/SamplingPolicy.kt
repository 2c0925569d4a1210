package fi.obreza.koiratutka.yhteinen

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Päättää, kuinka usein GPS:ää kysytään ja mitkä sijainnit lähetetään. */
object SamplingPolicy {
    /** Näin kauas viimeksi lähetetystä siirtynyt sijainti on liikettä. */
    const val MOVED_METERS = 25.0
    /** Paikallaankin lähetetään vähintään näin usein. */
    const val MAX_QUIET_MS = 5 * 60_000L
    /** GPS-väli, kun puhelin on liikkunut äskettäin (palvelun aloitusväli). */
    const val MOVING_INTERVAL_MS = 5_000L
    /** GPS-väli, kun puhelin on ollut paikallaan [STILL_AFTER_MS]. */
    const val STILL_INTERVAL_MS = 60_000L
    const val STILL_AFTER_MS = 2 * 60_000L

    private const val EARTH_RADIUS_M = 6_371_000.0

    fun isMoving(lastSent: Fix?, fix: Fix): Boolean =
        lastSent != null && distanceMeters(lastSent, fix) >= MOVED_METERS

    fun gpsIntervalMs(lastMovingAt: Long?, now: Long): Long =
        if (lastMovingAt != null && now - lastMovingAt < STILL_AFTER_MS) MOVING_INTERVAL_MS else STILL_INTERVAL_MS

    fun shouldSend(lastSent: Fix?, fix: Fix): Boolean =
        lastSent == null || isMoving(lastSent, fix) || fix.timeMillis - lastSent.timeMillis >= MAX_QUIET_MS

    /** Isoympyräetäisyys (haversine). */
    private fun distanceMeters(a: Fix, b: Fix): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }
}
