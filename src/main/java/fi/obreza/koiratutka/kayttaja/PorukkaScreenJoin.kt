/*
 * Joins a group by code, then shows a short toast naming the joined group. If join throws, no
 * toast appears.
 */
package fi.obreza.koiratutka.kayttaja

import android.content.Context
import android.widget.Toast

internal suspend fun porukkaScreenJoin(api: PorukkaApi, code: String, context: Context) {
    val group = api.join(code)
    Toast.makeText(context, "Liityit porukkaan " + group.nimi, Toast.LENGTH_SHORT).show()
}
