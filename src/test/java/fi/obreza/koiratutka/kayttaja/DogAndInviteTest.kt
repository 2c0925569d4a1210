/*
 * Drives the app through its menu to add dogs and to create an invite code, then checks both the
 * screen and what StandInServers recorded. Each test logs in with an account read from
 * stubs/tilit.csv, acts through visible texts only and inspects servers.devices or
 * servers.invites, which start empty because AppTest builds new servers before each test.
 */
package fi.obreza.koiratutka.kayttaja

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Add a dog and get its pairing code; an administrator creates an invite code. */
class DogAndInviteTest : AppTest() {
    private fun addDog(name: String) {
        menu("Lisää koira")
        type("Koiran nimi", name)
        click("Lisää")
        waitFor("Parituskoodi")
    }

    @Test fun ownerAddsDogAndSeesWhenItsTrackerReports() {
        logInAs("aino@koiratutka.test", "aino123")
        addDog("Musti")
        // single() also checks that adding the dog created exactly one device.
        val dog = servers.devices.single()
        assertEquals("koira", dog.kind)
        assertTrue(has(dog.uniqueId))
        waitFor("Tutka ei ole vielä ilmoittautunut.")

        // Reports a fix straight to the GPS endpoint, as the tracker would; the servers then mark
        // the device online and set lastUpdate, which the recheck is expected to see.
        OkHttpClient().newCall(
            Request.Builder().url("${BuildConfig.GPS_URL}/?id=${dog.uniqueId}&lat=60.2&lon=24.9").build()
        ).execute().close()
        click("Tarkista uudelleen")
        waitFor("Tutka ilmoittautui", substring = true)
        click("Valmis")
        waitFor("⋮")
        assertFalse(has("Parituskoodi"))
    }

    @Test fun administratorsDogGoesThroughTraccar() {
        logInAs("admin@koiratutka.test", "admin123")
        addDog("Rekku")
        // The porukka service refuses administrators, so the device came through /api/devices.
        assertEquals("animal", servers.devices.single().category)
        waitFor("Tutka ei ole vielä ilmoittautunut.")
    }

    @Test fun administratorCreatesInviteCodeAndHasNoShareControl() {
        logInAs("admin@koiratutka.test", "admin123")
        assertFalse(has("Jaa sijaintini porukalle"))
        menu("Luo kutsukoodi")
        type("Huomio (kenelle)", "Naapuri")
        click("Luo koodi")
        waitFor("Voimassa", substring = true)
        val (code, invite) = servers.invites.entries.single()
        assertTrue(has(code))
        assertEquals("Naapuri", invite.note)
    }
}
