/*
 * Packs a coroutine scope, the invite client and four Compose state holders into a no-argument
 * callable that passes them unchanged to inviteDialogCreate whenever it is invoked.
 */
package fi.obreza.koiratutka.kayttaja

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InviteDialogCreateAction(
    private val scope: CoroutineScope,
    private val invites: InviteApi,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val note: MutableState<String>,
    private val invite: MutableState<InviteApi.Invite?>,
) : () -> Unit {
    override fun invoke() = inviteDialogCreate(scope, invites, busy, error, note, invite)
}
