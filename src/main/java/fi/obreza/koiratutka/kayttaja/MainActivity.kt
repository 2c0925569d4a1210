package fi.obreza.koiratutka.kayttaja

import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import fi.obreza.koiratutka.yhteinen.KoiratutkaTeema
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    // Palvelimen osoite, jota kaikki rajapinnat ja evästeiden luku käyttävät.
    private val palvelin = "https://palvelin.example"

    /**
     * Created on first use; each API gets its own client. The cookie is passed as a lambda, so it
     * is read when TraccarApi calls it, not once at construction.
     */
    private val api: TraccarApi by lazy {
        TraccarApi(
            baseUrl = palvelin,
            http = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build(),
            // Istuntoeväste luetaan WebViewn evästevarastosta.
            cookie = { CookieManager.getInstance().getCookie(palvelin) },
        )
    }

    // Kutsuille pidempi, 30 sekunnin lukuaikakatkaisu.
    private val invites: InviteApi by lazy {
        InviteApi(
            baseUrl = palvelin,
            http = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            cookie = { CookieManager.getInstance().getCookie(palvelin) }
        )
    }

    // Porukan kutsuille sama 30 sekunnin lukuaikakatkaisu.
    private val porukka: PorukkaApi by lazy {
        PorukkaApi(
            baseUrl = palvelin,
            http = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            cookie = { CookieManager.getInstance().getCookie(palvelin) }
        )
    }

    /**
     * All three APIs share the same server address and the WebView's cookie store.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Piirretään reunasta reunaan järjestelmäpalkkien alle.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            KoiratutkaTeema {
                // Going back from the app closes this activity.
                OwnerApp(api, invites, porukka, onBack = this::finish)
            }
        }
    }

    /**
     * Kirjoittaa [CookieManager]in evästeet pysyvään muistiin, kun sovellus siirtyy taustalle.
     */
    override fun onPause() {
        super.onPause()
        // Without this flush, a session cookie set just before the app is killed in the background
        // could be lost.
        CookieManager.getInstance().flush()
    }
}
