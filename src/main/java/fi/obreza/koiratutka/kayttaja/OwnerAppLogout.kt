package fi.obreza.koiratutka.kayttaja

import android.content.Context
import android.webkit.CookieManager
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Lopettaa sijainnin jakamisen, kirjautuu ulos Traccarista ja tyhjentää evästeet; paikallinen
 * uloskirjautuminen tehdään, vaikka palvelimelta uloskirjautuminen epäonnistuisi.
 */
internal suspend fun logOut(context: Context, porukka: PorukkaApi, api: TraccarApi, user: MutableState<TraccarApi.User?>, session: MutableState<Session>) {
    // Runs while the session cookie still exists, before logout and cookie removal.
    stopSharing(context, porukka)
    try {
        api.logout()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
    // Poistetaan kaikki evästeet, myös istuntoeväste.
    CookieManager.getInstance().removeAllCookies(null)
    // Kirjoitetaan muutos heti pysyvään muistiin.
    CookieManager.getInstance().flush()
    user.value = null
    session.value = Session.LOGGED_OUT
}
