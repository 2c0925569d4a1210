/*
 * Exercises sharing the owner's own location: the share button creates or reuses a device on the
 * servers and starts ShareLocationService, and stopping hides that device. Permissions are granted
 * before each test so no prompt blocks the button. HunterSettings is used both to seed a stored
 * device or a pending hide before login and to check what the app kept afterwards.
 */
package fi.obreza.koiratutka.kayttaja

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Sharing the owner's own location with the porukka. */
class ShareTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    @Test fun sharingSendsFixesUnderDevicesIdAndStoppingHidesIt() {
        logInAs("aino@koiratutka.test", "aino123")
        click("Jaa sijaintini porukalle")
        waitFor("Lopeta sijainnin jako")
        // Created through the porukka route with laji metsastaja, which the servers store as kind
        // and as category person.
        val device = servers.devices.single()
        assertEquals("metsastaja", device.kind)
        assertFalse(device.hidden)

        // Robolectric only records the started service; the test builds it from the same intent
        // and runs create and startCommand itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ShareLocationService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(ShareLocationService::class.java, intent).create().startCommand(0, 1)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.2
            longitude = 24.9
            speed = 1f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Runs the location callbacks queued on the main looper so the service receives the fix.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(10_000) { servers.positions.isNotEmpty() }
        assertEquals(device.uniqueId, servers.positions.single().uniqueId)
        waitFor("Lähetetty", substring = true)

        click("Lopeta sijainnin jako")
        waitFor("Jaa sijaintini porukalle")
        assertTrue(device.hidden)
        assertNull(HunterSettings(app).sharing)
        service.destroy()
    }

    @Test fun deviceThatServerNoLongerKnowsIsCreatedAgain() {
        // Server ids start at 1, so 999 is unknown there; sharing is expected to create a device
        // and store it in place of the old one.
        HunterSettings(app).setDevice(2, HunterSettings.Device(999, "VANHA"))
        logInAs("aino@koiratutka.test", "aino123")
        click("Jaa sijaintini porukalle")
        waitFor("Lopeta sijainnin jako")
        val device = servers.devices.single()
        assertEquals(HunterSettings.Device(device.id, device.uniqueId), HunterSettings(app).device(2))
    }

    @Test fun sharingAgainCancelsTheFailedHideOfTheSameDevice() {
        val created = runBlocking {
            porukkaOf("aino@koiratutka.test", "aino123").createDevice("Aino", "AINO1", "metsastaja")
        }
        HunterSettings(app).setDevice(2, HunterSettings.Device(created.id, created.tunnus))
        logInAs("aino@koiratutka.test", "aino123")
        // Idle first, so that the pending hide set next is not the one the login itself retries.
        compose.waitForIdle()
        // A stop whose hide failed while offline; back online the owner shares again.
        HunterSettings(app).pendingHide = created.id
        click("Jaa sijaintini porukalle")
        waitFor("Lopeta sijainnin jako")
        scenario.close()
        // On relaunch the pending hide is expected to be dropped, not carried out, because that
        // device is shared again.
        launch()
        waitFor("Lopeta sijainnin jako")
        compose.waitUntil(10_000) { HunterSettings(app).pendingHide == null }
        assertFalse(servers.devices.single().hidden)
    }

    @Test fun failedHideIsRetriedWhenUserLogsIn() {
        val created = runBlocking {
            porukkaOf("aino@koiratutka.test", "aino123").createDevice("Aino", "AINO1", "metsastaja")
        }
        HunterSettings(app).pendingHide = created.id
        logInAs("aino@koiratutka.test", "aino123")
        compose.waitUntil(10_000) { servers.devices.single().hidden }
        compose.waitUntil(10_000) { HunterSettings(app).pendingHide == null }
    }
}
