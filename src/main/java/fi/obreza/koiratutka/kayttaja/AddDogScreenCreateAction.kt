/*
 * Wraps a coroutine scope, the admin flag, two API clients and five Compose state holders into a
 * no-argument callable that forwards them unchanged to addDogScreenCreate. It holds the
 * MutableState objects, not their values, so each call sees their contents at the moment of
 * invoking.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.runtime.MutableState
import fi.obreza.koiratutka.yhteinen.PairingCode
import kotlinx.coroutines.CoroutineScope

internal class AddDogScreenCreateAction(
    private val scope: CoroutineScope,
    private val isAdmin: Boolean,
    private val api: TraccarApi,
    private val porukka: PorukkaApi,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val name: MutableState<String>,
    private val deviceId: MutableState<Long?>,
    private val code: MutableState<PairingCode?>,
) : () -> Unit {
    override fun invoke() = addDogScreenCreate(scope, isAdmin, api, porukka, busy, error, name, deviceId, code)
}
