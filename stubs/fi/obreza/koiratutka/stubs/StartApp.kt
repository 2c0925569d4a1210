// STAND-IN HOST, not part of the app: starts the stand-in servers and MainActivity under Robolectric,
// which is the app's Android host on this machine, prints the texts of the screen that it shows and
// saves a picture of it as target/start.png. Run by the README's start command.
package fi.obreza.koiratutka.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import fi.obreza.koiratutka.kayttaja.BuildConfig
import fi.obreza.koiratutka.kayttaja.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val servers = StandInServers(File("stubs/tilit.csv"))
            .start(StandInServers.port(BuildConfig.WEB_URL), StandInServers.port(BuildConfig.GPS_URL))
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                // The session check asks the server first; the screen settles once it has answered.
                compose.waitUntil(15_000) {
                    compose.onAllNodesWithText("Kirjaudu", substring = true).fetchSemanticsNodes().isNotEmpty() ||
                        compose.onAllNodesWithText("⋮").fetchSemanticsNodes().isNotEmpty()
                }
                println("== Koiratutka (${BuildConfig.WEB_URL}) ==")
                compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Kuva: target/start.png")
                }
            }
        } finally {
            servers.stop()
        }
    }
}
