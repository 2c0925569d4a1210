package fi.obreza.koiratutka.kayttaja

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The invite-code endpoints: creating a code needs a logged-in session, signing up with a code
 * needs nothing else.
 */
class InviteApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val cookie: () -> String?,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    @Serializable
    data class Invite(val koodi: String, val voimassa: String)

    @Serializable
    private data class NewInvite(val huomio: String)

    @Serializable
    private data class Signup(val koodi: String, val nimi: String, val email: String, val salasana: String)

    /**
     * Both fields default to empty so an error body lacking either key still decodes.
     */
    @Serializable
    private data class Error(val syy: String = "", val virhe: String = "")

    /** The server refused the request with a reason we can show. */
    class RejectedException(message: String) : Exception(message)

    /**
     * Mints an invite code. Throws [TraccarApi.NotLoggedInException] when there is no session
     * cookie or the server answers 401.
     */
    suspend fun createInvite(note: String): Invite = withContext(Dispatchers.IO) {
        // Without a cookie this throws before any request is sent.
        val session = cookie() ?: throw TraccarApi.NotLoggedInException()
        val request = Request.Builder()
            .url("$baseUrl/kutsu/api/koodit")
            .header("Cookie", session)
            .post(json.encodeToString(NewInvite.serializer(), NewInvite(note)).toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                when (response.code) {
                    // 401 is kept apart from other refusals so callers can send the user to log in
                    // again.
                    401 -> throw TraccarApi.NotLoggedInException()
                    else -> throw RejectedException(message(response.code, body))
                }
            }
            // A body that doesn't match Invite throws a SerializationException to the caller.
            json.decodeFromString(Invite.serializer(), body)
        }
    }

    /**
     * Registers with an invite code — the code itself authenticates. Returns null on success,
     * otherwise the reason to show to the user.
     */
    suspend fun signup(code: String, name: String, email: String, password: String): String? =
        withContext(Dispatchers.IO) {
            // No Cookie header is sent here.
            val request = Request.Builder()
                .url("$baseUrl/kutsu/api/tilit")
                .post(
                    json.encodeToString(Signup.serializer(), Signup(code, name, email, password))
                        .toRequestBody(jsonType),
                )
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) null
                else message(response.code, response.body?.string().orEmpty())
            }
        }

    /**
     * The server's reason when it gave one, otherwise a generic line with the status code.
     */
    private fun message(status: Int, body: String): String {
        var reason = ""
        try {
            // SerializationException extends IllegalArgumentException, so an empty or non-JSON
            // body lands here too and the generic line is used.
            reason = json.decodeFromString(Error.serializer(), body).virhe
        } catch (e: IllegalArgumentException) {
        }
        return reason.ifBlank { "Palvelin ei vastaa ($status). Yritä hetken päästä uudelleen." }
    }
}
