/*
 * Creates an account from an invite code, name, email and password, then logs straight in with the
 * same email and password. InviteApi.signup returns null on success, or a reason string that is
 * shown as the error. After success, logIn from the login screen stores the cookies and onCreated
 * receives the user. If that login does not succeed, the account still exists and the user is told
 * to log in.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import fi.obreza.koiratutka.yhteinen.Varit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Tilin luonti kutsukoodilla; onnistunut luonti kirjaa käyttäjän suoraan sisään. */
@Composable
fun SignupScreen(
    traccarApi: TraccarApi,
    inviteApi: InviteApi,
    onCreated: (TraccarApi.User) -> Unit,
    onBackToLogin: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var code by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FormScreen(title = "Luo tili kutsukoodilla") {
        // The three plain fields come from label, value and setter triples, so one
        // OutlinedTextField call serves all of them. The list is rebuilt on every recomposition.
        for ((label, value, set) in listOf(
            Triple("Kutsukoodi", code) { v: String -> code = v },
            Triple("Nimi", name) { v: String -> name = v },
            Triple("Sähköposti", email) { v: String -> email = v },
        )) {
            OutlinedTextField(
                value = value,
                onValueChange = set,
                label = { Text(label) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        PasswordField(password) { password = it }
        error?.let { Text(it, color = Varit.oranssi) }
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    try {
                        // Palvelimen syy näytetään sellaisenaan; null tarkoittaa, että tili luotiin.
                        error = inviteApi.signup(code.trim(), name.trim(), email.trim(), password)
                        if (error == null) {
                            // No one-time code is passed. If the server answers anything but
                            // Success, for example NeedsCode, the message tells the user to log
                            // in.
                            val result = logIn(traccarApi, email.trim(), password, null)
                            if (result is TraccarApi.LoginResult.Success) onCreated(result.user)
                            else error = "Tili luotiin. Kirjaudu sisään."
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error = connectionError(e)
                    } finally {
                        busy = false
                    }
                }
            },
            enabled = !busy && listOf(code, name, email, password).none { it.isBlank() },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Luo tili") }
        TextButton(onClick = onBackToLogin, modifier = Modifier.fillMaxWidth()) {
            Text("Takaisin kirjautumiseen")
        }
    }
}
