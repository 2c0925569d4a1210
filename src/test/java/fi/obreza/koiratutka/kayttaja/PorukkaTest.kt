/*
 * Exercises the porukka screen, often preparing groups and devices through PorukkaApi with another
 * account's session before the app starts, then checking both the UI and servers.groups. Server
 * state changes only after the app's requests finish, so checks on it poll through until instead
 * of asserting at once.
 */
package fi.obreza.koiratutka.kayttaja

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Groups, their codes, members, sharing and the confirm dialog. */
class PorukkaTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Restricted to nodes inside a dialog because the confirming button can carry the same text as
     * the button behind it that opened the dialog.
     */
    private fun confirm(action: String) =
        compose.onNode(hasText(action) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)

    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test fun memberJoinsWithCodeTurnsSharingOffAndLeaves() {
        // Pekka's group and Aino's dog exist before launch, so the screen must load both from the
        // servers; koodi is non-null because the servers return it on creation.
        val group = runBlocking { porukkaOf("pekka@koiratutka.test", "pekka123").createGroup("Pekan porukka") }
        val dog = runBlocking { porukkaOf("aino@koiratutka.test", "aino123").createDevice("Musti", "MUSTI1", "koira") }
        logInAs("aino@koiratutka.test", "aino123")
        menu("Porukka")
        click("Liity porukkaan koodilla")
        type("Porukan koodi", group.koodi!!)
        click("Liity")
        waitFor("Pekka · vetäjä")
        assertEquals("Liityit porukkaan Pekan porukka", ShadowToast.getTextOfLatestToast())

        // The share switch for Musti is the only toggleable node here; its share starts unset on
        // the servers and one click is expected to store false.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        until { servers.groups.single().shares[dog.id] == false }

        click("Poistu porukasta")
        confirm("Poistu")
        until { servers.groups.single().members.size == 1 }
        waitFor("Et ole vielä missään porukassa", substring = true)
    }

    @Test fun leaderSharesCodeRenewsItRemovesMemberAndDeletesGroup() {
        logInAs("aino@koiratutka.test", "aino123")
        menu("Porukka")
        click("Luo uusi porukka")
        type("Porukan nimi", "Ainon porukka")
        click("Luo")
        waitFor("Ainon porukka")
        val group = servers.groups.single()
        // Read before renewing: Group.code is mutable and this same object receives the new code.
        val oldCode = group.code
        waitFor(oldCode)
        click("Kopioi")
        assertEquals(oldCode, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Lähetä")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)

        val pekka = porukkaOf("pekka@koiratutka.test", "pekka123")
        // Pekka joins outside the app; the screen is expected to show him once the renewal reloads
        // the group.
        runBlocking { pekka.join(oldCode) }
        click("Uusi koodi")
        waitFor("Pekka")
        assertNotEquals(oldCode, group.code)
        waitFor(group.code)
        // The servers find groups by their current code only, so the old code fails with reason
        // koodi.
        val refused = assertThrows(PorukkaApi.RejectedException::class.java) { runBlocking { pekka.join(oldCode) } }
        assertEquals("koodi", refused.reason)

        click("Poista")
        waitFor("Poista Pekka?")
        confirm("Poista")
        until { servers.groups.single().members.size == 1 }

        click("Poista porukka")
        confirm("Poista porukka")
        until { servers.groups.isEmpty() }
        waitFor("Et ole vielä missään porukassa", substring = true)
    }

    @Test fun wrongCodeShowsServersErrorAndKeepsJoining() {
        logInAs("aino@koiratutka.test", "aino123")
        menu("Porukka")
        click("Liity porukkaan koodilla")
        // No group has this code, so the servers answer 404 with the text below; both join and
        // create options must stay.
        type("Porukan koodi", "EIOLE-KOODI")
        click("Liity")
        waitFor("Koodilla ei löytynyt porukkaa.")
        assertTrue(has("Liity porukkaan koodilla") && has("Luo uusi porukka"))
    }

    @Test fun accountThatCannotTakePartIsBlocked() {
        // The expected text is the servers' refusal for a role that is neither admin nor user; the
        // options and the empty-state text must then be gone.
        logInAs("luku@koiratutka.test", "luku123")
        menu("Porukka")
        click("Luo uusi porukka")
        type("Porukan nimi", "Lukijat")
        click("Luo")
        waitFor("Tililläsi ei voi käyttää porukoita.")
        assertFalse(has("Liity porukkaan koodilla") || has("Luo uusi porukka") || has("Et ole vielä", substring = true))
    }
}
