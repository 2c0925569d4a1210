/*
 * Defines the app's four colours and a light Material 3 theme built from them. Orange serves as
 * both the secondary and the error colour, and the dark colour is the content colour on background
 * and surface.
 */
package fi.obreza.koiratutka.yhteinen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Koiratutkan värit; metsa, oranssi ja tumma ovat samat kuin res/values/values.xml:ssä. */
object Varit {
    val metsa = Color(0xFF2E5E3A)
    val oranssi = Color(0xFFB84E0A)
    val tumma = Color(0xFF1C2420)
    val harmaa = Color(0xFF5F6660)
}

/** Sovelluksen Material 3 -teema. */
@Composable
fun KoiratutkaTeema(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Varit.metsa,
            secondary = Varit.oranssi,
            error = Varit.oranssi,
            onBackground = Varit.tumma,
            onSurface = Varit.tumma,
        ),
        content = content,
    )
}
