/*
 * Covers how MainActivity chooses between login and map at start, and how login, one-time code,
 * signup and logout change the stored session. Sessions are prepared either through the app's
 * logIn with a fresh TraccarApi, or by writing a cookie to CookieManager directly, before
 * launch().
 */
package fi.obreza.koiratutka.kayttaja

import android.webkit.CookieManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import fi.obreza.koiratutka.stubs.StandInServers
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Session check at start, log in, sign up with an invite code, log out. */
class SessionTest : AppTest() {
    private fun storeSession(email: String, password: String) = runBlocking {
        logIn(TraccarApi(BuildConfig.WEB_URL, OkHttpClient()) { null }, email, password, null)
    }

    @Test fun startWithStoredSessionOpensMap() {
        storeSession("aino@koiratutka.test", "aino123")
        launch()
        waitFor("⋮")
        assertFalse(has("Kirjaudu"))
    }

    @Test fun offlineStartWithCookieOpensMap() {
        // With the servers stopped the session cannot be checked, yet a stored JSESSIONID alone is
        // expected to open the map.
        servers.stop()
        CookieManager.getInstance().setCookie(BuildConfig.WEB_URL, "JSESSIONID=vanha")
        launch()
        waitFor("⋮")
    }

    @Test fun wrongPasswordShowsErrorThenRightOneOpensMap() {
        launch()
        waitFor("Kirjaudu")
        type("Sähköposti", "aino@koiratutka.test")
        type("Salasana", "väärä")
        click("Kirjaudu")
        waitFor("Väärä sähköposti, salasana tai koodi.")
        // Replacement, not typing, which would append to the wrong password.
        compose.onNodeWithText("Salasana").performTextReplacement("aino123")
        click("Kirjaudu")
        waitFor("⋮")
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.WEB_URL).startsWith("JSESSIONID="))
    }

    @Test fun accountWithOneTimeCodeAsksForIt() {
        launch()
        waitFor("Kirjaudu")
        type("Sähköposti", "koodi@koiratutka.test")
        type("Salasana", "koodi123")
        click("Kirjaudu")
        // The servers answer a password-only login for an account with a code with 401 and
        // WWW-Authenticate: TOTP; the app is expected to ask for the code.
        waitFor("Kertakäyttökoodi")
        type("Kertakäyttökoodi", "246810")
        click("Kirjaudu")
        waitFor("⋮")
    }

    @Test fun signupWithInviteCodeOpensMapAndCodeIsUsedUp() {
        // Valid until tomorrow, so the expiry check passes; inserted directly instead of through
        // the administrator's route.
        servers.invites["KUTSU123"] = StandInServers.Invite("testi", LocalDate.now().plusDays(1))
        launch()
        click("Minulla on kutsukoodi")
        type("Kutsukoodi", "KUTSU123")
        type("Nimi", "Uusi")
        type("Sähköposti", "uusi@koiratutka.test")
        type("Salasana", "uusi123")
        click("Luo tili")
        waitFor("⋮")
        assertTrue(servers.invites.getValue("KUTSU123").used)
        // The servers append new accounts, so last() is the one just signed up.
        assertEquals("Uusi", servers.accounts.last().name)
    }

    @Test fun refusedInviteCodeShowsServersReasonAndBackReturnsToLogin() {
        launch()
        click("Minulla on kutsukoodi")
        type("Kutsukoodi", "EIOLE")
        type("Nimi", "Uusi")
        type("Sähköposti", "uusi@koiratutka.test")
        type("Salasana", "uusi123")
        click("Luo tili")
        // With no invite EIOLE the servers refuse with status 400 and this text.
        waitFor("Kutsukoodi ei kelpaa tai se on jo käytetty.")
        click("Takaisin kirjautumiseen")
        waitFor("Kirjaudu Koiratutkaan")
    }

    @Test fun logOutReturnsToLoginWithoutCookies() {
        logInAs("aino@koiratutka.test", "aino123")
        menu("Kirjaudu ulos")
        waitFor("Kirjaudu Koiratutkaan")
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.WEB_URL))
    }
}
