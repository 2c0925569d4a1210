/*
 * Hosts the owner app. The activity builds three HTTP clients that all take the session cookie
 * from the WebView cookie store, then hands them to the OwnerApp composable. OwnerApp moves a
 * session value from CHECKING to LOGGED_IN or LOGGED_OUT and shows a spinner, the login or signup
 * screen, or the logged-in map. The logged-in view holds a map WebView and a location-sharing
 * toggle that coordinates HunterSettings, PorukkaApi and ShareLocationService. Stopping clears the
 * local sharing state first. If hiding the device on the server then fails, its id is kept as a
 * pending hide and retried when the view next sees a user.
 */
package fi.obreza.koiratutka.kayttaja

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fi.obreza.koiratutka.yhteinen.KoiratutkaTeema
import fi.obreza.koiratutka.yhteinen.PairingCode
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The three clients are lazy, so they are built on first use while setContent composes OwnerApp,
 * not when the activity is constructed.
 */
class MainActivity : ComponentActivity() {
    // Palvelimen osoite, jota kaikki rajapinnat ja evästeiden luku käyttävät.
    private val palvelin = BuildConfig.WEB_URL

    private val api: TraccarApi by lazy {
        // The cookie is passed as a function rather than a value, so TraccarApi can read the
        // WebView's current cookie for the server URL whenever it calls it.
        TraccarApi(
            baseUrl = palvelin,
            client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build(),
            // Istuntoeväste luetaan WebViewn evästevarastosta.
            cookie = { CookieManager.getInstance().getCookie(palvelin) },
        )
    }

    // Kutsuille pidempi, 30 sekunnin lukuaikakatkaisu.
    private val invites: InviteApi by lazy {
        // Same connect timeout and cookie source as the main client, but a 30-second read timeout.
        InviteApi(
            baseUrl = palvelin,
            client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            cookie = { CookieManager.getInstance().getCookie(palvelin) }
        )
    }

    // Porukan kutsuille sama 30 sekunnin lukuaikakatkaisu.
    private val porukka: PorukkaApi by lazy {
        // Built like the invite client: 15-second connect timeout, 30-second read timeout, cookie
        // read from the WebView store.
        PorukkaApi(
            baseUrl = palvelin,
            client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build(),
            cookie = { CookieManager.getInstance().getCookie(palvelin) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Piirretään reunasta reunaan järjestelmäpalkkien alle.
        enableEdgeToEdge()
        // enableEdgeToEdge is called before super.onCreate.
        super.onCreate(savedInstanceState)
        setContent {
            KoiratutkaTeema {
                // Passing finish as onExit lets the map's back handling close the activity once
                // the WebView has no history left.
                OwnerApp(api, invites, porukka, onExit = this::finish)
            }
        }
    }

    /**
     * Kirjoittaa [CookieManager]in evästeet pysyvään muistiin, kun sovellus siirtyy taustalle.
     */
    override fun onPause() {
        super.onPause()
        // Without the flush, cookies set by login in the WebView may not yet be on disk if the
        // process is killed while in the background.
        CookieManager.getInstance().flush()
    }
}

/**
 * Omistajan sovellus: tarkistaa istunnon ja näyttää kirjautumisen, rekisteröinnin tai kartan.
 */
@Composable
fun OwnerApp(
    api: TraccarApi,
    invites: InviteApi,
    porukka: PorukkaApi,
    onExit: () -> Unit
) {
    val context = LocalContext.current
    // Säilyy konfiguraatiomuutoksissa (esim. rotaatiossa).
    val sessionState = rememberSaveable { mutableStateOf(Session.CHECKING) }
    // The MutableState object itself is kept as well as the delegate, so logOut can write session
    // and user from a coroutine outside this composable.
    var session by sessionState
    // Kirjautunut käyttäjä; kirjautumis- ja rekisteröintiruutu palauttavat sen suoraan.
    val userState = remember { mutableStateOf<TraccarApi.User?>(null) }
    // Plain remember, unlike session: after a rotation the session stays LOGGED_IN but the user is
    // null, which makes the effect below fetch it again.
    var user by userState
    // Rekisteröintinäkymän tila elää tässä eikä kirjautumisruudussa.
    var showSignup by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on session, so the effect runs again after each transition. It only queries when the
    // session is not LOGGED_OUT and no user is known yet.
    LaunchedEffect(session) {
        if (session == Session.LOGGED_OUT || user != null) return@LaunchedEffect
        // Kysy nykyinen käyttäjä.
        try {
            user = api.currentUser()
            // The session changes only while CHECKING. On a refetch after rotation, a null user
            // leaves the session LOGGED_IN with a null user.
            if (session == Session.CHECKING) session = if (user != null) Session.LOGGED_IN else Session.LOGGED_OUT
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a change of session key or leaving composition
            // stops the query instead of being treated as a failed request.
            throw e
        } catch (e: Exception) {
            // Jos kysely epäonnistuu, istunto päätellään evästeestä.
            if (session == Session.CHECKING) {
                val cookie = CookieManager.getInstance().getCookie(BuildConfig.WEB_URL)
                // If there is any cookie for the server, the app assumes the user is still logged
                // in while offline; with no cookie it shows the login screen.
                session = if (cookie != null) Session.LOGGED_IN else Session.LOGGED_OUT
            }
        }
    }
    when (session) {
        Session.CHECKING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        Session.LOGGED_OUT -> when {
            // Onnistunut rekisteröinti kirjaa käyttäjän suoraan sisään; peruutus palaa kirjautumisruutuun.
            showSignup -> {
                // While signup is shown, back returns to the login screen instead of leaving the
                // activity.
                BackHandler { showSignup = false }
                SignupScreen(
                    traccarApi = api,
                    inviteApi = invites,
                    onCreated = {
                        user = it
                        showSignup = false
                        session = Session.LOGGED_IN
                    },
                    onBackToLogin = { showSignup = false }
                )
            }
            else -> LoginScreen(
                traccarApi = api,
                onLoggedIn = {
                    user = it
                    showSignup = false
                    session = Session.LOGGED_IN
                },
                onShowSignup = { showSignup = true }
            )
        }
        // The user may still be null here, either during a refetch or because the query failed and
        // the cookie fallback was used.
        Session.LOGGED_IN -> LoggedIn(
            api = api,
            invites = invites,
            porukka = porukka,
            user = user,
            onExit = onExit,
            // logOut hides the device before logout, while the session is still valid, and clears
            // user and session last.
            onLogout = { scope.launch { logOut(context, porukka, api, userState, sessionState) } }
        )
    }
}

/**
 * Kirjautunut näkymä: karttaruutu.
 */
@Composable
private fun LoggedIn(
    api: TraccarApi,
    invites: InviteApi,
    porukka: PorukkaApi,
    user: TraccarApi.User?,
    onExit: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hunterSettings = remember { HunterSettings(context) }
    // Kartan latausvirhe; nollautuu sivun latauksen alkaessa.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Created once for this composable and destroyed by the DisposableEffect below. Its callback
    // feeds page-level load errors into loadError.
    val webView = remember { createMapView(context) { loadError = it } }
    var showAddDog by rememberSaveable { mutableStateOf(false) }
    var showInvite by rememberSaveable { mutableStateOf(false) }
    var showPorukka by rememberSaveable { mutableStateOf(false) }
    // Jako on päällä, jos asetuksissa on jaettava laite.
    var sharing by remember { mutableStateOf(hunterSettings.sharing != null) }
    var shareBusy by remember { mutableStateOf(false) }
    var shareMessage by remember { mutableStateOf<String?>(null) }
    val shareState by ShareLocationService.state.collectAsStateWithLifecycle()
    // A null user counts as not an admin, so the share button is shown and the invite action is
    // hidden.
    val isAdmin = user?.administrator == true

    // Does nothing without a user. The order is: ensure a visible device, persist it as shared,
    // set the flag, then start the service. If any step before the service throws, the error is
    // shown and the flag stays off.
    fun startSharing() {
        if (user == null) return
        scope.launch {
            shareBusy = true
            shareMessage = null
            try {
                hunterSettings.sharing = ensureHunterDevice(porukka, hunterSettings, user)
                sharing = true
                ShareLocationService.start(context)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                shareMessage = shareError(e)
            } finally {
                shareBusy = false
            }
        }
    }

    /**
     * Lupien jälkeen jako aloitetaan vain, jos sijaintilupa saatiin.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result map is ignored and fine location is checked again, so a grant of only coarse
        // location counts as a refusal.
        if (hasLocationPermission(context)) startSharing() else {
            shareMessage = "Sijainnin jako tarvitsee sijaintiluvan."
        }
    }

    // Käyttäjän vaihtuessa toisen käyttäjän laitteen jako lopetetaan, ja kesken jäänyt
    // piilotus yritetään uudelleen.
    LaunchedEffect(user?.id) {
        // Runs whenever the user id changes. If the persisted shared device is not this user's
        // stored device, sharing is stopped. If it is, the service is restarted, but only when
        // permission is still granted.
        if (user == null) return@LaunchedEffect
        val shared = hunterSettings.sharing
        if (shared != null && hunterSettings.device(user.id)?.id != shared.id) {
            stopSharing(context, porukka)
            sharing = false
        } else if (shared != null && hasLocationPermission(context)) {
            ShareLocationService.start(context)
        }
        // The retry only clears pendingHide on success. Any other failure keeps the id for the
        // next run of this effect.
        val pendingHide = hunterSettings.pendingHide ?: return@LaunchedEffect
        try {
            porukka.setHidden(pendingHide, true)
            hunterSettings.pendingHide = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Jää odottamaan seuraavaa yritystä.
        }
    }

    DisposableEffect(Unit) {
        onDispose { webView.destroy() }
    }
    // Of these handlers, the first is enabled only when neither overlay is open, and each of the
    // other two only while its own overlay is shown.
    BackHandler(enabled = !showAddDog && !showPorukka) {
        // Takaisin käy kartan selaushistoriassa; kartan ulkopuolelle poistutaan vain, kun siinä ei
        // enää ole mihin palata.
        if (webView.canGoBack()) webView.goBack() else onExit()
    }
    BackHandler(enabled = showAddDog) { showAddDog = false }
    BackHandler(enabled = showPorukka) {
        showPorukka = false
        // The map is reloaded after closing the group screen, so it reflects any changes made
        // there.
        webView.reload()
    }

    Box(contentAlignment = Alignment.TopStart) {
        // Jakonapin tila: oma viesti, palvelun virhe tai viimeisin lähetysaika.
        val shareStatus = shareMessage ?: shareState.error
            ?: shareState.lastSentAtMs?.let { "Lähetetty ${clock(it)}" }
        MapScreen(
            webView = webView,
            error = loadError,
            onRetry = { webView.reload() },
            onAddDog = { showAddDog = true },
            onPorukka = { showPorukka = true },
            // Ylläpitäjällä ei ole jakonappia.
            hunterShare = if (isAdmin) null else ShareControl(
                on = sharing,
                busy = shareBusy,
                status = shareStatus,
                onToggle = {
                    if (sharing) {
                        // Stopping mirrors stopSharingAndShow: the busy flag is set around the
                        // call, and the switch turns off whatever message comes back.
                        scope.launch {
                            shareBusy = true
                            shareMessage = stopSharing(context, porukka)
                            sharing = false
                            shareBusy = false
                        }
                    } else if (hasLocationPermission(context)) {
                        startSharing()
                    } else {
                        // When the result arrives, the launcher's callback starts sharing or shows
                        // the permission message.
                        permissionLauncher.launch(sharePermissions())
                    }
                }
            ),
            onCreateInvite = if (isAdmin) ({ showInvite = true }) else null,
            onLogout = onLogout
        )
        // Only admins can open this, because onCreateInvite is null for everyone else.
        if (showInvite) {
            InviteDialog(inviteApi = invites, onDismiss = { showInvite = false })
        }
        if (showAddDog) {
            AddDogScreen(
                traccarApi = api,
                porukkaApi = porukka,
                isAdmin = isAdmin,
                onDismiss = {
                    showAddDog = false
                    webView.reload()
                }
            )
        }
        if (showPorukka) {
            PorukkaScreen(
                porukka = porukka,
                onClose = {
                    showPorukka = false
                    webView.reload()
                }
            )
        }
    }
}

/**
 * Palauttaa käyttäjän metsästäjälaitteen näkyväksi tehtynä; jos palvelin ei enää tunne
 * tallennettua laitetta, luodaan uusi.
 */
private suspend fun ensureHunterDevice(
    porukka: PorukkaApi,
    settings: HunterSettings,
    owner: TraccarApi.User
): HunterSettings.Device {
    // The stored device is made visible again and reused. A RejectedException with reason "laite"
    // means the server no longer knows the device, so a new one is created. Any other reason, or
    // any other exception, goes to the caller.
    val existing = settings.device(owner.id)
    if (existing != null) {
        try {
            porukka.setHidden(existing.id, false)
            // Visible again, so an earlier failed hide of it must not be retried while it is shared.
            if (settings.pendingHide == existing.id) settings.pendingHide = null
            return existing
        } catch (e: PorukkaApi.RejectedException) {
            if (e.reason != "laite") throw e
        }
    }
    // The new device gets the owner's name, a fresh id from PairingCode and the type string
    // "metsastaja".
    val created = porukka.createDevice(owner.name, PairingCode.newDeviceId(), "metsastaja")
    val device = HunterSettings.Device(created.id, created.tunnus)
    // The device is saved before it is made visible. If the unhide call then throws, the next
    // attempt takes the existing-device path instead of creating another one.
    settings.setDevice(owner.id, device)
    porukka.setHidden(device.id, false)
    return device
}

/**
 * Lopettaa jaon ja piilottaa laitteen porukalta. Jos piilotus ei onnistu, se jätetään
 * odottamaan ja palautetaan käyttäjälle näytettävä viesti.
 */
suspend fun stopSharing(context: Context, porukka: PorukkaApi): String? {
    // Returns null at once when nothing is being shared, so calling it again is harmless.
    val hunterSettings = HunterSettings(context)
    val sharing = hunterSettings.sharing ?: return null
    // The service is stopped and the local share is cleared before the network call. Sharing is
    // therefore off on the device even if hiding fails.
    ShareLocationService.stop(context)
    hunterSettings.sharing = null
    return try {
        porukka.setHidden(sharing.id, true)
        hunterSettings.pendingHide = null
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The id is kept so the hide can be retried later by LoggedIn's user effect.
        // ensureHunterDevice clears it if the same device is shared again.
        hunterSettings.pendingHide = sharing.id
        "Jako lopetettu. Porukka näkee viimeisen sijaintisi, kunnes yhteys palaa."
    }
}

/**
 * Turns a failure while starting to share into the text shown under the share button.
 */
private fun shareError(e: Exception): String = when (e) {
    is TraccarApi.NotLoggedInException ->
        "Istunto on vanhentunut: kirjaudu uudelleen."
    is PorukkaApi.RejectedException -> e.message ?: "Jako ei onnistunut."
    is IOException -> "Ei yhteyttä palvelimeen."
    else -> "Jako ei onnistunut: ${e.message}"
}

/**
 * Only the fine-location permission counts; coarse location alone is not enough to start sharing.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Coarse location is requested together with fine, as Android requires.
 */
private fun sharePermissions(): Array<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // Android 13:sta alkaen ilmoituksiin tarvitaan oma lupa.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/**
 * "H.mm" has no leading zero on the hour: 9:05 becomes "9.05" and 14:30 becomes "14.30", in the
 * device's time zone.
 */
private fun clock(ms: Long): String =
    DateTimeFormatter.ofPattern("H.mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** Luo kartan WebView'n. */
private fun createMapView(context: Context, onError: (String?) -> Unit): WebView {
    return WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Both are enabled for the map page.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Kirjautumisistunto kulkee evästeessä.
        CookieManager.getInstance().setAcceptCookie(true)
        // Vain karttapalvelimen sivut avataan WebView'ssä.
        val mapHost = Uri.parse(BuildConfig.WEB_URL).host
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            // A new page load clears the error, so a successful retry removes the error view.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                onError(null)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame errors are reported. A failed tile or script request does not
                // replace the map with an error.
                if (request.isForMainFrame) {
                    onError("Karttaa ei saatu ladattua (${error.description}).")
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                if (request.isForMainFrame) {
                    onError("Karttapalvelin vastasi ${response.statusCode}.")
                }
            }

            // Ulkoiset linkit avataan selaimessa, karttaa ei korvata niillä.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only the host is compared, so any scheme or port on the server's host stays in
                // the WebView.
                if (request.url.host == mapHost) return false
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    // Ei sovellusta linkin avaamiseen: ohitetaan.
                }
                // Returns true even when no app could open the link, so the WebView never
                // navigates away from the map.
                return true
            }
        }
        // The map page is loaded as the view is created.
        loadUrl(BuildConfig.WEB_URL + "/kartta/")
    }
}
