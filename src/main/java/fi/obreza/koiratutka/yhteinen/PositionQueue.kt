package fi.obreza.koiratutka.yhteinen

import java.io.File

/**
 * Tiedostoon tallennettu jono lähettämättömistä sijainneista, vanhin ensin; säilyy palvelun
 * uudelleenkäynnistyksen yli. Rivi sijaintia kohden, kentät puolipisteillä erotettuina.
 */
class PositionQueue(private val file: File) {
    @Synchronized
    fun add(fix: Fix) {
        file.parentFile?.mkdirs()
        file.appendText(
            listOf(
                fix.timeMillis, fix.latitude, fix.longitude, fix.speed, fix.bearing,
                fix.altitude, fix.accuracy, fix.battery, fix.charging,
            ).joinToString(";") { it?.toString() ?: "" } + "\n",
        )
    }

    @Synchronized
    fun size(): Int = lines().size

    /** Vanhin jonossa oleva sijainti, tai null, jos jono on tyhjä. */
    @Synchronized
    fun oldest(): Fix? = lines().firstOrNull()?.split(";")?.let { f ->
        Fix(
            f[0].toLong(), f[1].toDouble(), f[2].toDouble(), f[3].toFloatOrNull(), f[4].toFloatOrNull(),
            f[5].toDoubleOrNull(), f[6].toFloatOrNull(), f[7].toIntOrNull(), f[8].toBoolean(),
        )
    }

    /** Poistaa vanhimman sijainnin, kun palvelin on ottanut sen vastaan. */
    @Synchronized
    fun removeOldest() {
        file.writeText(lines().drop(1).joinToString("") { it + "\n" })
    }

    private fun lines(): List<String> =
        if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
}
