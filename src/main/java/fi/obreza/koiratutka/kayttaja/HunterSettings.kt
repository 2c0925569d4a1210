/*
 * Persists the hunter's location-sharing state in the private SharedPreferences file "metsastaja".
 * Each user's own device is stored under keys ending in that user's id. The shared device and the
 * pending hide id are single global entries, so they survive a change of user. Ids use 0 as the
 * missing value, so only positive ids count as present.
 */
package fi.obreza.koiratutka.kayttaja

import android.content.Context
import androidx.core.content.edit

/**
 * Käyttäjäkohtaiset asetukset: oma laite ja tiedot jaossa olevasta laitteesta.
 */
class HunterSettings(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("metsastaja", Context.MODE_PRIVATE)

    /**
     * Both keys must exist and the id must be positive: a stored unique id with no stored id reads
     * 0 and gives null.
     */
    fun device(userId: Long): Device? {
        val id = prefs.getLong("laite_$userId", 0)
        val uniqueId = prefs.getString("tunnus_$userId", null) ?: return null
        return if (id > 0) Device(id, uniqueId) else null
    }

    fun setDevice(userId: Long, device: Device) {
        prefs.edit {
            putLong("laite_$userId", device.id)
            putString("tunnus_$userId", device.uniqueId)
        }
    }

    /**
     * Laite, jonka sijaintia jaetaan parhaillaan, tai null, jos jako ei ole käynnissä.
     */
    var sharing: Device?
        get() = prefs.getLong(KEY_SHARING_ID, 0).takeIf { it > 0 }
            ?.let { Device(it, prefs.getString(KEY_SHARING_UNIQUE_ID, null) ?: return null) }
        set(value) {
            // Null removes both keys, so the getter falls back to 0 and returns null. Both keys
            // change in one edit.
            prefs.edit {
                if (value == null) {
                    remove(KEY_SHARING_ID)
                    remove(KEY_SHARING_UNIQUE_ID)
                } else {
                    putLong(KEY_SHARING_ID, value.id)
                    putString(KEY_SHARING_UNIQUE_ID, value.uniqueId)
                }
            }
        }

    /**
     * Kesken jääneen piilotuksen id, tai null, jos piilotusta ei ole kesken.
     */
    var pendingHide: Long?
        get() = prefs.getLong(KEY_PENDING_HIDE, 0).takeIf { it > 0 }
        set(value) = prefs.edit {
            if (value == null) remove(KEY_PENDING_HIDE) else putLong(KEY_PENDING_HIDE, value)
        }

    data class Device(val id: Long, val uniqueId: String)

    private companion object {
        const val KEY_SHARING_ID = "jaossa_laite"
        const val KEY_SHARING_UNIQUE_ID = "jaossa_tunnus"
        const val KEY_PENDING_HIDE = "piilotus_kesken"
    }
}
