/*
 * Lets a user name a new dog, creates a tracking device for it, and then shows the pairing code
 * and whether the device has reported in. AddDogScreen keeps all its state in remembered
 * MutableStates and hands the same instances to the create action, so values the action writes
 * redraw the screen. Once deviceId is set, a LaunchedEffect fetches the device from TraccarApi.
 * The screen switches from the name form to the code view when code becomes non-null.
 * addDogScreenCreate creates the device through TraccarApi for admins and through PorukkaApi
 * otherwise, and dogError turns any failure into a shown message.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.obreza.koiratutka.yhteinen.PairingCode
import fi.obreza.koiratutka.yhteinen.Varit
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Koiran lisäys: nimi, uusi laite ja sen parituskoodi, jonka jälkeen näytetään, onko koiran tutka
 * jo ilmoittautunut.
 */
@Composable
fun AddDogScreen(
    traccarApi: TraccarApi,
    porukkaApi: PorukkaApi,
    isAdmin: Boolean,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val deviceId = remember { mutableStateOf<Long?>(null) }
    val code = remember { mutableStateOf<PairingCode?>(null) }
    // Remembered without keys, so the action keeps the scope, isAdmin and APIs from the first
    // composition. The state objects are shared with it, so its writes show up here.
    val create = remember {
        AddDogScreenCreateAction(scope, isAdmin, traccarApi, porukkaApi, busy, error, name, deviceId, code)
    }
    // Kasvatetaan "Tarkista uudelleen" -painikkeella, jolloin laite kysytään uudestaan.
    var checks by remember { mutableIntStateOf(0) }
    var device by remember { mutableStateOf<TraccarApi.Device?>(null) }
    // Keyed on both the id and the counter, so a new id or a press of the retry button restarts
    // the effect and fetches the device again. While the id is null, nothing is fetched.
    LaunchedEffect(deviceId.value, checks) {
        val id = deviceId.value ?: return@LaunchedEffect
        try {
            device = traccarApi.device(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = dogError(e)
        }
    }

    FormScreen(title = "Lisää koira") {
        val pairing = code.value
        if (pairing == null) {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(40) },
                label = { Text("Koiran nimi") },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = create,
                enabled = !busy.value && name.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Lisää") }
        } else {
            Text("Parituskoodi", color = Varit.harmaa)
            SelectionContainer {
                Text(
                    pairing.toString(),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            Text("Anna koodi koiran tutkapuhelimen Koiratutkaan.")
            // device is null before the first fetch and lastUpdate is null until the device has
            // reported, so both cases show the not-yet message.
            val reported = device?.lastUpdate
            Text(
                if (reported == null) "Tutka ei ole vielä ilmoittautunut."
                else "Tutka ilmoittautui $reported (${device?.status ?: "tuntematon"})."
            )
            OutlinedButton(onClick = { checks++ }, modifier = Modifier.fillMaxWidth()) {
                Text("Tarkista uudelleen")
            }
        }
        error.value?.let { Text(it, color = Varit.oranssi) }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
            Text(if (pairing == null) "Peruuta" else "Valmis")
        }
    }
}

/**
 * Luo koiralle uuden laitteen: ylläpitäjälle Traccarin kautta, muille porukkapalvelun kautta.
 * Onnistuessa [deviceId] ja [code] saavat uuden laitteen tiedot.
 */
internal fun addDogScreenCreate(
    scope: CoroutineScope,
    isAdmin: Boolean,
    api: TraccarApi,
    porukka: PorukkaApi,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    deviceId: MutableState<Long?>,
    code: MutableState<PairingCode?>,
) {
    val nimi = name.value.trim()
    // Blank names and a second press while a request runs are ignored. Because of the trim, a name
    // of only spaces never creates a device.
    if (nimi.isEmpty() || busy.value) return
    scope.launch {
        busy.value = true
        error.value = null
        try {
            // The random id both registers the device and becomes the pairing code, so the code
            // shown always matches the created device.
            val uniqueId = PairingCode.newDeviceId()
            deviceId.value = if (isAdmin) api.createDevice(nimi, uniqueId).id
            else porukka.createDevice(nimi, uniqueId, "koira").id
            // code is set only after deviceId and only on success, so the code view appears with
            // an id already there to poll.
            code.value = PairingCode(uniqueId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = dogError(e)
        } finally {
            busy.value = false
        }
    }
}

private fun dogError(e: Exception): String = when (e) {
    is TraccarApi.NotLoggedInException -> "Istunto on vanhentunut: kirjaudu uudelleen."
    is PorukkaApi.RejectedException -> e.message ?: "Koiran lisäys ei onnistunut."
    is IOException -> "Ei yhteyttä palvelimeen."
    else -> "Koiran lisäys ei onnistunut: ${e.message}"
}
