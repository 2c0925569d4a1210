/*
 * Finds the map WebView inside MainActivity after login and drives its WebViewClient and the back
 * dispatcher directly, checking the app's answers. It covers an HTTP error screen with reload,
 * which URLs stay in the WebView, and how back moves between WebView history, the porukka screen
 * and finishing the activity.
 */
package fi.obreza.koiratutka.kayttaja

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The map WebView, its load error with retry, back, links and the menu. */
class MapTest : AppTest() {
    /**
     * A minimal main-frame GET, enough for the client's callbacks; only its URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun mapShowsErrorRetriesWalksBackOpensLinksOutsideAndHasMenu() {
        logInAs("aino@koiratutka.test", "aino123")
        lateinit var activity: Activity
        lateinit var web: WebView
        scenario.onActivity {
            activity = it
            web = findView(it.window.decorView, WebView::class.java)!!
        }
        // The Robolectric shadow records loaded URLs and reload and goBack calls, and lets the
        // test set canGoBack.
        val shadow = shadowOf(web)
        assertEquals(BuildConfig.WEB_URL + "/kartta/", shadow.lastLoadedUrl)

        scenario.onActivity {
            shadow.webViewClient.onReceivedHttpError(web, request(BuildConfig.WEB_URL + "/kartta/"),
                WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        }
        waitFor("Karttapalvelin vastasi 502.")
        click("Yritä uudelleen")
        assertEquals(1, shadow.reloadInvocations)

        val app = ApplicationProvider.getApplicationContext<Application>()
        scenario.onActivity {
            // A URL under WEB_URL stays in the WebView (false); another host is handed on, which
            // shows up next as an ACTION_VIEW activity started through the application.
            assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request(BuildConfig.WEB_URL + "/kartta/x")))
            assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://muu.example/")))
        }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)

        // With WebView history, back goes to the previous page and the activity stays open.
        shadow.setCanGoBack(true)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        click("⋮")
        waitFor("Porukka")
        assertTrue(has("Lisää koira") && has("Kirjaudu ulos") && has("Jaa sijaintini porukalle"))
        // A plain user's menu is expected to lack the administrator's invite item.
        assertFalse(has("Luo kutsukoodi"))
        click("Porukka")
        waitFor("Liity porukkaan koodilla")

        // Without history, the first back leaves the porukka screen for the map, where ⋮ shows
        // again, and the second finishes the activity.
        shadow.setCanGoBack(false)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("⋮")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)
    }
}
