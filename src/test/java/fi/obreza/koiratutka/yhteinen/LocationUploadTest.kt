/*
 * Tests SamplingPolicy's decisions on plain values, and PositionQueue with Uploader against the
 * GPS endpoint of StandInServers. The queue lives in a file of a fresh temporary folder; new
 * PositionQueue objects on the same file are expected to see what earlier ones wrote, so unsent
 * fixes survive between flushes.
 */
package fi.obreza.koiratutka.yhteinen

import fi.obreza.koiratutka.kayttaja.BuildConfig
import fi.obreza.koiratutka.stubs.StandInServers
import java.io.File
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** SamplingPolicy's rules, and the queue with Uploader keeping what the GPS server did not take. */
class LocationUploadTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Only time, latitude and speed vary; the 80 is expected back as the batt parameter.
     */
    private fun fix(time: Long, latitude: Double, speed: Float? = null) =
        Fix(time, latitude, 24.9, speed, null, null, 5f, 80, false)

    @Test fun sendsFirstFixMovedFixesAndOneAfterQuietTime() {
        val first = fix(0, 60.0)
        assertTrue(SamplingPolicy.shouldSend(null, first))
        // About 11 m away is not movement; about 111 m is.
        assertFalse(SamplingPolicy.shouldSend(first, fix(60_000, 60.0001)))
        assertTrue(SamplingPolicy.shouldSend(first, fix(60_000, 60.001)))
        // The same place is sent again once MAX_QUIET_MS has passed.
        assertTrue(SamplingPolicy.shouldSend(first, fix(SamplingPolicy.MAX_QUIET_MS, 60.0)))
        assertFalse(SamplingPolicy.isMoving(null, first))
    }

    @Test fun gpsIsAskedOftenOnlyWhileMovedRecently() {
        // Values 10 000 ms apart give the fast 5 s interval; a gap of exactly STILL_AFTER_MS, or
        // null as the first value, gives STILL_INTERVAL_MS.
        assertEquals(5_000L, SamplingPolicy.gpsIntervalMs(100_000, 110_000))
        assertEquals(SamplingPolicy.STILL_INTERVAL_MS, SamplingPolicy.gpsIntervalMs(0, SamplingPolicy.STILL_AFTER_MS))
        assertEquals(SamplingPolicy.STILL_INTERVAL_MS, SamplingPolicy.gpsIntervalMs(null, 0))
    }

    @Test fun refusedFixesStayInQueueFileAndAreSentInOrderLater() {
        val servers = StandInServers(File("stubs/tilit.csv"))
            .start(StandInServers.port(BuildConfig.WEB_URL), StandInServers.port(BuildConfig.GPS_URL))
        try {
            // The GPS endpoint answers 400 for an unknown unique id, so the device must exist
            // first.
            servers.devices += StandInServers.Device(1, 2, "Aino", "AINO1", "person", "metsastaja")
            val file = File(folder.root, "jono.txt")
            PositionQueue(file).apply {
                add(fix(1_000_000, 60.0, speed = 10f))
                add(fix(2_000_000, 60.1))
            }
            servers.gpsUp = false
            val refused = Uploader(OkHttpClient()).flush(PositionQueue(file), BuildConfig.GPS_URL, "AINO1")
            assertEquals(0, refused.sent)
            assertNotNull(refused.error)
            assertEquals(2, PositionQueue(file).size())

            servers.gpsUp = true
            val sent = Uploader(OkHttpClient()).flush(PositionQueue(file), BuildConfig.GPS_URL, "AINO1")
            assertEquals(Uploader.Result(2, null), sent)
            assertEquals(0, PositionQueue(file).size())
            val params = servers.positions.map { it.params }
            assertEquals(listOf("60.0", "60.1"), params.map { it["lat"] })
            // Times are in ms and expected as seconds: 1 000 000 ms gives 1000.
            assertEquals("1000", params[0]["timestamp"])
            // 10 m/s is expected as 19.44, that is 10 × 3.6 / 1.852 knots; a null speed sends no
            // speed parameter.
            assertEquals(19.44, params[0].getValue("speed").toDouble(), 0.01)
            assertNull(params[1]["speed"])
            assertEquals("80", params[0]["batt"])
        } finally {
            servers.stop()
        }
    }
}
