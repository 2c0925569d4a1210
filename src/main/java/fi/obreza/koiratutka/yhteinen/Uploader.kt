/*
 * Sends queued GPS fixes to a server, one request each and oldest first, and removes a fix from
 * the queue only after a 2xx reply. flush loops over PositionQueue.oldest and removeOldest, and
 * request builds each URL with OkHttp's HttpUrl builder.
 */
package fi.obreza.koiratutka.yhteinen

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Lähettää jonon sijainnit GPS-palvelimelle Traccarin OsmAnd-protokollalla, vanhin ensin. */
class Uploader(private val client: OkHttpClient) {
    /** [sent] lähetettyjen määrä; [error] näytettävä virhe, tai null, jos jono tyhjeni. */
    data class Result(val sent: Int, val error: String?)

    /**
     * Sijainti poistetaan jonosta vasta, kun palvelin vastasi 2xx; ensimmäiseen virheeseen
     * lopetetaan ja loput jäävät jonoon seuraavaa kertaa varten.
     */
    fun flush(queue: PositionQueue, url: String, uniqueId: String): Result {
        var sent = 0
        while (true) {
            val fix = queue.oldest() ?: return Result(sent, null)
            val error = try {
                // execute blocks the calling thread, so flush must not run on the main thread. use
                // closes the response afterwards.
                client.newCall(request(url, uniqueId, fix)).execute().use { response ->
                    if (response.isSuccessful) null else "Sijaintipalvelin vastasi ${response.code}"
                }
            } catch (e: IOException) {
                "Ei yhteyttä sijaintipalvelimeen"
            }
            if (error != null) return Result(sent, error)
            queue.removeOldest()
            sent++
        }
    }

    private fun request(url: String, uniqueId: String, fix: Fix): Request {
        val query = url.toHttpUrl().newBuilder()
            .addQueryParameter("id", uniqueId)
            .addQueryParameter("lat", fix.latitude.toString())
            .addQueryParameter("lon", fix.longitude.toString())
            .addQueryParameter("timestamp", (fix.timeMillis / 1000).toString())
        // Speed is converted from m/s to knots, so 2 m/s is sent as 3.887688. Null optional values
        // are left out of the query.
        fix.speed?.let { query.addQueryParameter("speed", (it * KNOTS_PER_MPS).toString()) }
        fix.bearing?.let { query.addQueryParameter("bearing", it.toString()) }
        fix.altitude?.let { query.addQueryParameter("altitude", it.toString()) }
        fix.accuracy?.let { query.addQueryParameter("accuracy", it.toString()) }
        fix.battery?.let { query.addQueryParameter("batt", it.toString()) }
        query.addQueryParameter("charge", fix.charging.toString())
        // The fix travels only in the query string; the POST body is empty.
        return Request.Builder().url(query.build()).post(ByteArray(0).toRequestBody()).build()
    }

    private companion object {
        const val KNOTS_PER_MPS = 1.943844
    }
}
