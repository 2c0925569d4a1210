package fi.obreza.koiratutka.kayttaja

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import fi.obreza.koiratutka.stubs.StandInServers
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in servers (stubs/) for each test and drives MainActivity as a user would. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Coroutines of the screens resume on the main thread, as in the app, not on the IO thread.
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    lateinit var servers: StandInServers
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startServers() {
        servers = StandInServers(File("stubs/tilit.csv"))
            .start(StandInServers.port(BuildConfig.WEB_URL), StandInServers.port(BuildConfig.GPS_URL))
    }

    // Requests still running get time to answer before the activity closes: one closed while a
    // request runs leaves Compose busy for the tests after it.
    @After fun stopServers() {
        if (::scenario.isInitialized) {
            Thread.sleep(300)
            compose.waitForIdle()
            scenario.close()
        }
        servers.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(10_000) { has(text, substring) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows " +
            compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }, e)
    }

    fun click(text: String) {
        waitFor(text)
        // Through the semantics action, so that a button below the visible part of the screen works too.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    fun logInAs(email: String, password: String) {
        launch()
        waitFor("Kirjaudu")
        type("Sähköposti", email)
        type("Salasana", password)
        click("Kirjaudu")
        waitFor("⋮")
    }

    fun menu(item: String) {
        click("⋮")
        click(item)
    }

    /** Another account's session, through the app's own TraccarApi. */
    fun cookieOf(email: String, password: String): String = runBlocking {
        val result = TraccarApi(BuildConfig.WEB_URL, OkHttpClient()) { null }.login(email, password, null)
        (result as TraccarApi.LoginResult.Success).cookies.first().substringBefore(";")
    }

    fun porukkaOf(email: String, password: String): PorukkaApi {
        val cookie = cookieOf(email, password)
        return PorukkaApi(BuildConfig.WEB_URL, OkHttpClient()) { cookie }
    }

    fun <T> findView(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view) else
        (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), type) } }
}
