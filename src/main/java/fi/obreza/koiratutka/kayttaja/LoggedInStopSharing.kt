package fi.obreza.koiratutka.kayttaja

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Lopettaa sijainnin jakamisen: [shareBusy] on tosi lopetuksen ajan, [shareMessage] saa lopetuksen
 * palauttaman viestin ja [sharing] nollataan.
 */
internal suspend fun stopSharingAndShow(context: Context, porukka: PorukkaApi, shareBusy: MutableState<Boolean>, shareMessage: MutableState<String?>, sharing: MutableState<Boolean>) {
    // The busy flag stays set until stopSharing returns; if stopSharing throws, neither flag
    // is reset here.
    shareBusy.value = true

    shareMessage.value = stopSharing(context, porukka)

    // Jako merkitään lopetetuksi riippumatta palautetusta viestistä.
    sharing.value = false
    shareBusy.value = false
}
