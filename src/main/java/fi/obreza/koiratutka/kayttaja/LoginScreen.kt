/*
 * Logs a user in with email and password, asks for a one-time code when the server requires it,
 * and stores the session cookies for the rest of the app. LoginScreen keeps the form in saveable
 * state and calls logIn. On a successful TraccarApi.login, logIn puts the returned cookies into
 * the WebView CookieManager under BuildConfig.WEB_URL. connectionError maps exceptions to messages
 * and is also used by the signup screen. FormScreen and PasswordField provide the shared page
 * layout and password field.
 */
package fi.obreza.koiratutka.kayttaja

import android.webkit.CookieManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.obreza.koiratutka.yhteinen.Varit
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Kirjautuminen sähköpostilla ja salasanalla, tarvittaessa kertakäyttökoodilla. */
@Composable
fun LoginScreen(
    traccarApi: TraccarApi,
    onLoggedIn: (TraccarApi.User) -> Unit,
    onShowSignup: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps typed values across configuration changes such as rotation, while
    // busy and error start over.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Null, kunnes palvelin pyytää kertakäyttökoodia.
    var code by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FormScreen(title = "Kirjaudu Koiratutkaan") {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Sähköposti") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        PasswordField(password) { password = it }
        // The code field exists only while code is non-null, that is, after the server has asked
        // for a code.
        code?.let { current ->
            OutlinedTextField(
                value = current,
                onValueChange = { code = it },
                label = { Text("Kertakäyttökoodi") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
        }
        error?.let { Text(it, color = Varit.oranssi) }
        Button(
            onClick = {
                scope.launch {
                    busy = true
                    error = null
                    try {
                        when (val result = logIn(traccarApi, email.trim(), password, code?.trim())) {
                            is TraccarApi.LoginResult.Success -> onLoggedIn(result.user)
                            TraccarApi.LoginResult.WrongCredentials ->
                                error = "Väärä sähköposti, salasana tai koodi."
                            // Trace: on the first NeedsCode, code is null, so the empty code field
                            // appears with no error. If NeedsCode comes again after a code was
                            // sent, the error asks for the code and the field is emptied.
                            TraccarApi.LoginResult.NeedsCode -> {
                                if (code != null) error = "Anna kertakäyttökoodi."
                                code = ""
                            }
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
            enabled = !busy && email.isNotBlank() && password.isNotEmpty() && code?.isBlank() != true,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Kirjaudu") }
        TextButton(onClick = onShowSignup, modifier = Modifier.fillMaxWidth()) {
            Text("Minulla on kutsukoodi")
        }
    }
}

/**
 * Kirjautuu ja tallentaa onnistuessa palvelimen Set-Cookie-evästeet WebViewn evästevarastoon,
 * josta rajapinnat ja kartta ne lukevat.
 */
internal suspend fun logIn(
    api: TraccarApi,
    email: String,
    password: String,
    code: String?
): TraccarApi.LoginResult {
    val result = api.login(email, password, code)
    if (result is TraccarApi.LoginResult.Success) {
        val cookies = CookieManager.getInstance()
        // Each Set-Cookie value is stored separately under the web URL. flush then writes the
        // store out so the cookies persist.
        result.cookies.forEach { cookies.setCookie(BuildConfig.WEB_URL, it) }
        cookies.flush()
    }
    return result
}

internal fun connectionError(e: Exception): String = when (e) {
    is IOException -> "Ei yhteyttä palvelimeen."
    is TraccarApi.ApiException -> "Palvelin ei vastaa (${e.code}). Yritä hetken päästä uudelleen."
    else -> "Kirjautuminen epäonnistui: ${e.message}"
}

/** Koko ruudun lomakepohja otsikolla (kirjautuminen, rekisteröinti, koiran lisäys). */
@Composable
internal fun FormScreen(title: String, content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps content clear of system bars and the keyboard. verticalScroll
        // lets long forms scroll on small screens.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit) {
    // Masks the typed characters and asks for a password keyboard; the value itself lives in the
    // caller's state.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Salasana") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}
