/*
 * Draws the map screen. The given WebView fills the screen, and when error is set, a full-screen
 * error panel with a retry button covers it. A ⋮ menu at the top right and an optional
 * location-sharing panel at the bottom sit above both. Menu entries come from the caller's
 * callbacks. The invite entry appears only when onCreateInvite is non-null, and the sharing panel
 * only when hunterShare is non-null.
 */
package fi.obreza.koiratutka.kayttaja

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import fi.obreza.koiratutka.yhteinen.Varit

/**
 * Karttanäkymä: kartan WebView koko ruudulla, latausvirhe ja uudelleenyritys, ⋮-valikko ja
 * (muille kuin ylläpitäjille) oman sijainnin jako.
 */
@Composable
fun MapScreen(
    webView: WebView,
    error: String?,
    onRetry: () -> Unit,
    onAddDog: () -> Unit,
    onPorukka: () -> Unit,
    hunterShare: ShareControl?,
    onCreateInvite: (() -> Unit)?,
    onLogout: () -> Unit
) {
    var menuOpen by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // The factory returns the caller's existing WebView, so the loaded page is kept outside
        // this composable.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        // Drawn after the WebView inside the Box, so it hides the map. The menu comes later in the
        // Box and stays usable while the error shows.
        error?.let {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier.safeDrawingPadding().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(it, color = Varit.oranssi)
                    Button(onClick = onRetry) { Text("Yritä uudelleen") }
                }
            }
        }
        Box(Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(8.dp)) {
            Surface(shape = RoundedCornerShape(50), shadowElevation = 2.dp) {
                TextButton(onClick = { menuOpen = true }) { Text("⋮", fontSize = 22.sp) }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Rebuilt on each menu composition: with onCreateInvite it has four entries,
                // without it three.
                val items = buildList {
                    add("Porukka" to onPorukka)
                    add("Lisää koira" to onAddDog)
                    onCreateInvite?.let { add("Luo kutsukoodi" to it) }
                    add("Kirjaudu ulos" to onLogout)
                }
                for ((text, action) in items) {
                    // The menu closes before the action runs, so an action that opens another
                    // screen does not leave the menu open.
                    DropdownMenuItem(text = { Text(text) }, onClick = {
                        menuOpen = false
                        action()
                    })
                }
            }
        }
        // Placed last in the Box so it draws above both the map and the error panel.
        hunterShare?.let { share ->
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(16.dp),
                shape = RoundedCornerShape(12.dp),
                shadowElevation = 2.dp
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Disabled while a toggle is in progress; the label follows share.on.
                    Button(onClick = share.onToggle, enabled = !share.busy) {
                        Text(if (share.on) "Lopeta sijainnin jako" else "Jaa sijaintini porukalle")
                    }
                    share.status?.let { Text(it, color = Varit.harmaa) }
                }
            }
        }
    }
}
