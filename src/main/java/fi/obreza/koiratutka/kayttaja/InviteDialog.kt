/*
 * Shows an admin dialog that creates an invite code with an optional note, then displays the code
 * and its validity. The dialog keeps busy, error, note and invite in remembered states that it
 * shares with the create action. Once invite is non-null, the note field and create button give
 * way to the code. inviteDialogCreate runs the request in the dialog's coroutine scope and maps
 * each failure type to a message.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.obreza.koiratutka.yhteinen.Varit
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ylläpitäjän kutsukoodin luonti: huomio, jonka jälkeen näytetään koodi ja sen voimassaolo. */
@Composable
fun InviteDialog(inviteApi: InviteApi, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val invite = remember { mutableStateOf<InviteApi.Invite?>(null) }
    // Remembered without keys, so one action instance, built with the first scope and API, is
    // reused across recompositions.
    val create = remember { InviteDialogCreateAction(scope, inviteApi, busy, error, note, invite) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (invite.value == null) {
                // Hidden once a code exists, leaving only the close button.
                Button(onClick = create, enabled = !busy.value) { Text("Luo koodi") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Sulje") } },
        title = { Text("Kutsukoodi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val created = invite.value
                if (created == null) {
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it.take(80) },
                        label = { Text("Huomio (kenelle)") },
                        singleLine = true,
                        enabled = !busy.value
                    )
                } else {
                    SelectionContainer {
                        Text(
                            created.koodi,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    Text("Voimassa ${created.voimassa}", color = Varit.harmaa)
                }
                error.value?.let { Text(it, color = Varit.oranssi) }
            }
        }
    )
}

/** Luo kutsukoodin; onnistuessa [invite] saa koodin, muuten [error] näytettävän syyn. */
internal fun inviteDialogCreate(
    scope: CoroutineScope,
    invites: InviteApi,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: MutableState<String>,
    invite: MutableState<InviteApi.Invite?>,
) {
    // Returns while a previous request still runs. busy is set inside the coroutine and cleared in
    // finally, whatever the outcome.
    if (busy.value) return
    scope.launch {
        busy.value = true
        error.value = null
        try {
            // The note is trimmed, so a note of only spaces is sent as empty text.
            invite.value = invites.createInvite(note.value.trim())
        } catch (e: CancellationException) {
            throw e
        } catch (e: TraccarApi.NotLoggedInException) {
            error.value = "Istunto on vanhentunut: kirjaudu uudelleen."
        } catch (e: InviteApi.RejectedException) {
            // The server's own reason is shown as it stands.
            error.value = e.message
        } catch (e: IOException) {
            error.value = "Ei yhteyttä palvelimeen."
        } catch (e: Exception) {
            error.value = "Koodin luonti ei onnistunut: ${e.message}"
        } finally {
            busy.value = false
        }
    }
}
