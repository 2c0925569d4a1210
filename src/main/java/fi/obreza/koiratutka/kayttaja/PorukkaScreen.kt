/*
 * Shows the user's groups as loaded by PorukkaApi and lets them toggle device sharing, manage the
 * join code and members, leave or delete a group, and create or join one. Every server call goes
 * through the local run helper, which marks the screen busy, clears the error, runs the action and
 * then reloads the whole state with porukka.state(). The UI is therefore redrawn from fresh server
 * data rather than patched locally. Dialog visibility is held in showCreate, showJoin and confirm,
 * and destructive actions are stored as a Confirm and run only after the dialog is accepted.
 */
package fi.obreza.koiratutka.kayttaja

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.obreza.koiratutka.yhteinen.Varit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.IOException

@Composable
fun PorukkaScreen(porukka: PorukkaApi, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the first successful load; the spinner, the empty-list hint and the join/create
    // buttons all depend on it.
    var state by remember { mutableStateOf<PorukkaApi.State?>(null) }
    // Starts true so the spinner appears on the very first frame, before the initial load launched
    // by LaunchedEffect has begun.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Pysyvä esto: palvelin hylkäsi pyynnön ylläpitäjän tai tilin vuoksi.
    var blocked by remember { mutableStateOf(false) }

    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    // Holds a pending destructive action; while it is non-null the AlertDialog at the end of this
    // function is shown.
    var confirm by remember { mutableStateOf<Confirm?>(null) }

    // Ajaa toiminnon taustalla, lataa sen jälkeen tilan uudelleen ja näyttää virheet.
    fun run(action: suspend () -> Unit) {
        // The scope is tied to this composition, so leaving the screen cancels in-flight calls.
        scope.launch {
            busy = true
            error = null
            try {
                action()
                // The reload runs after every successful action, even an empty one; if the action
                // throws, the reload is skipped and the previous state stays on screen.
                state = porukka.state()
            } catch (e: TraccarApi.NotLoggedInException) {
                error = "Istunto on vanhentunut: kirjaudu uudelleen (⋮ > Kirjaudu ulos)."
            } catch (e: PorukkaApi.RejectedException) {
                error = e.message
                // Ylläpitäjän tai tilin esto on pysyvä.
                if (e.reason == "yllapitaja" || e.reason == "tili") {
                    // Nothing on this screen resets blocked, so once set it hides the join and
                    // create buttons and the empty-list hint until the screen is recreated.
                    blocked = true
                }
            } catch (e: IOException) {
                // An IOException is reported as a lost connection, whatever the request was.
                error = "Ei yhteyttä palvelimeen."
            } catch (e: Exception) {
                // kotlinx CancellationException is an Exception subtype, so without this rethrow a
                // cancelled coroutine would be swallowed and shown as a failure.
                if (e is CancellationException) throw e
                error = "Toiminto epäonnistui: ${e.message}"
            } finally {
                // Runs on success, failure and cancellation alike, so controls are re-enabled in
                // every case.
                busy = false
            }
        }
    }

    // The Unit key makes this run once per entry into composition; the empty action turns run into
    // a plain load.
    LaunchedEffect(Unit) {
        run { /* vain lataus */ }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Porukka",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onClose) { Text("Sulje") }
            }
            Text(
                "Porukan jäsenet näkevät toistensa koirat ja jaetut sijainnit kartalla. " +
                "Toisen koiraa ei voi muokata eikä poistaa.",
                color = Varit.harmaa
            )

            // Copies the delegated state into a local val so the null checks below can smart-cast
            // it.
            val currentState = state
            // The spinner shows only while nothing is loaded yet; later reloads keep the old cards
            // visible but disabled through enabled = !busy.
            if (busy && currentState == null) {
                CircularProgressIndicator()
            }
            error?.let { Text(it, color = Varit.oranssi) }

            currentState?.porukat?.forEach { group ->
                GroupCard(
                    group = group,
                    devices = currentState.laitteet,
                    enabled = !busy,
                    onShare = { laiteId, share ->
                        run {
                            // Wrapped in run, so the switch shows the server's value after the
                            // reload instead of an optimistic local flip.
                            porukkaScreenSetShared(porukka, group, laiteId, share)
                        }
                    },
                    onNewCode = {
                        run { porukka.newCode(group.id) }
                    },
                    onRemoveMember = { member ->
                        confirm = Confirm(
                            title = "Poista ${member.nimi}?",
                            text = "${member.nimi} ei enää näe porukan koiria eikä sijainteja. " +
                                "Hän voi liittyä uudelleen koodilla.",
                            action = "Poista",
                            run = { porukkaScreenRemoveMember(porukka, group, member) }
                        )
                    },
                    onLeave = {
                        confirm = if (group.vetaja) Confirm(
                            title = "Poista porukka ${group.nimi}?",
                            text = "Kaikki jäsenet lakkaavat näkemästä toistensa koiria ja sijainteja.",
                            action = "Poista porukka",
                            run = { porukkaScreenDelete(porukka, group) }
                        ) else Confirm(
                            title = "Poistu porukasta ${group.nimi}?",
                            text = "Et enää näe porukan koiria, eivätkä he näe sinun koiriasi.",
                            action = "Poistu",
                            run = { porukkaScreenLeave(porukka, group) }
                        )
                    }
                )
            }

            // Shown only after a load has succeeded and returned no groups, and not for a blocked
            // user.
            if (currentState != null && currentState.porukat.isEmpty() && !blocked) {
                Text("Et ole vielä missään porukassa. Luo porukka tai liity koodilla, jonka saat " +
                    "porukan vetäjältä.")
            }

            // Estetylle käyttäjälle ei näytetä liittymis- ja luontipainikkeita.
            if (!blocked && currentState != null) {
                // Both buttons wait for a loaded state, so they stay hidden if the very first load
                // fails.
                Button(
                    onClick = { showJoin = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) { Text("Liity porukkaan koodilla") }
                OutlinedButton(
                    onClick = { showCreate = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) { Text("Luo uusi porukka") }
            }
        }
    }

    // The flag is cleared before run starts, so the dialog closes at once and cannot be confirmed
    // twice.
    if (showCreate) {
        TextDialog(
            title = "Luo porukka",
            label = "Porukan nimi",
            confirmText = "Luo",
            maxLength = 40,
            onDismiss = { showCreate = false },
            onConfirm = { nimi ->
                showCreate = false
                run { porukka.createGroup(nimi) }
            }
        )
    }
    // The code field is limited to 16 characters and opens a capitals keyboard; context is passed
    // on to porukkaScreenJoin.
    if (showJoin) {
        TextDialog(
            title = "Liity porukkaan",
            label = "Porukan koodi",
            confirmText = "Liity",
            maxLength = 16,
            onDismiss = { showJoin = false },
            placeholder = "XXXXX-XXXXX",
            characters = true,
            onConfirm = { koodi ->
                showJoin = false
                run { porukkaScreenJoin(porukka, koodi, context) }
            }
        )
    }

    // The let captures the Confirm as c, so the action still has it after confirm is set to null
    // to close the dialog.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    run { porukkaScreenConfirm(c) }
                }) { Text(c.action, color = Varit.oranssi) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Peruuta") }
            },
            title = { Text(c.title) },
            text = { Text(c.text) }
        )
    }
}

/**
 * Draws one group: its join code when present, its member list, and a sharing switch for each of
 * the user's own devices. Server actions are reported through the callbacks and disabled while
 * enabled is false.
 */
@Composable
private fun GroupCard(
    group: PorukkaApi.Group,
    devices: List<PorukkaApi.OwnDevice>,
    enabled: Boolean,
    onShare: (laiteId: Long, share: Boolean) -> Unit,
    onNewCode: () -> Unit,
    onRemoveMember: (PorukkaApi.Member) -> Unit,
    onLeave: () -> Unit
) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Varit.harmaa.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(group.nimi, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            // With no code the whole code section, including the new-code button, is hidden.
            group.koodi?.let { koodi ->
                Text("Liittymiskoodi", color = Varit.harmaa)
                SelectionContainer {
                    Text(
                        koodi,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Sending and copying only touch the device, not the server, so these two
                    // buttons are not gated by enabled.
                    TextButton(onClick = { shareCode(context, group.nimi, koodi) }) {
                        Text("Lähetä")
                    }
                    TextButton(onClick = { copyCode(context, koodi) }) { Text("Kopioi") }
                    TextButton(onClick = onNewCode, enabled = enabled) { Text("Uusi koodi") }
                }
            }

            Text("Jäsenet (${group.jasenet.size})", fontWeight = FontWeight.Bold)
            for (member in group.jasenet) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (member.vetaja) "${member.nimi} · vetäjä" else member.nimi,
                        modifier = Modifier.weight(1f)
                    )
                    // Only a group leader sees remove buttons, and never on a leader's own row, so
                    // a leader cannot remove themselves here.
                    if (group.vetaja && !member.vetaja) {
                        TextButton(onClick = { onRemoveMember(member) }, enabled = enabled) {
                            Text("Poista")
                        }
                    }
                }
            }

            Text("Jaan porukalle", fontWeight = FontWeight.Bold)
            if (devices.isEmpty()) {
                Text("Sinulla ei ole vielä koiria.", color = Varit.harmaa)
            }
            devices.forEach { device ->
                // Laite, jolla ei ole jakotietoa, on oletuksena jaettu.
                val jaettu = group.jaot.firstOrNull { it.laite == device.id }?.jaettu ?: true
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A device whose laji is "metsastaja" is the user's own location rather than a
                    // dog, so it gets a fixed label.
                    Text(
                        if (device.laji == "metsastaja") "Oma sijaintini" else device.nimi,
                        modifier = Modifier.weight(1f)
                    )
                    Switch(
                        checked = jaettu,
                        onCheckedChange = { onShare(device.id, it) },
                        enabled = enabled
                    )
                }
            }

            // The same group.vetaja test as in onLeave, so the label matches the confirmation the
            // caller builds.
            TextButton(onClick = onLeave, enabled = enabled) {
                Text(
                    if (group.vetaja) "Poista porukka" else "Poistu porukasta",
                    color = Varit.oranssi
                )
            }
        }
    }
}

/**
 * A single-line input dialog that returns its trimmed text through onConfirm; the caller closes it
 * by clearing its own show flag.
 */
@Composable
private fun TextDialog(
    title: String,
    label: String,
    confirmText: String,
    maxLength: Int,
    onDismiss: () -> Unit,
    placeholder: String? = null,
    characters: Boolean = false,
    onConfirm: (String) -> Unit
) {
    // Remembered inside the dialog, so once the caller removes the dialog, reopening it starts
    // with an empty field.
    var value by remember { mutableStateOf("") }
    // The confirm button is disabled for blank input. Length is cut to maxLength before trimming,
    // so pasting 20 characters into the code field keeps the first 16, spaces included.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(value.trim()) },
                enabled = value.isNotBlank()
            ) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Peruuta") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it.take(maxLength) },
                label = { Text(label) },
                singleLine = true,
                placeholder = placeholder?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(
                    capitalization = if (characters) KeyboardCapitalization.Characters
                        else KeyboardCapitalization.Sentences
                )
            )
        }
    )
}

/**
 * Puts the code on the clipboard as plain text and confirms it with a short toast.
 */
private fun copyCode(context: Context, koodi: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Porukan koodi", koodi))
    Toast.makeText(context, "Koodi kopioitu", Toast.LENGTH_SHORT).show()
}

/**
 * Builds a ready-made invitation containing the group name and code for sending through another
 * app.
 */
private fun shareCode(context: Context, nimi: String, koodi: String) {
    val teksti = "Liity Koiratutkan porukkaan $nimi: avaa Koiratutka, valitse " +
        "⋮ > Porukka > Liity porukkaan koodilla ja anna koodi $koodi."
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, teksti)
    // The chooser makes the system ask every time which app should send the text.
    context.startActivity(Intent.createChooser(intent, "Jaa porukan koodi"))
}
