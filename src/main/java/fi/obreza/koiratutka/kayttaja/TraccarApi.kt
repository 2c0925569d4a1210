/*
 * Wraps the session and device endpoints of a Traccar server over OkHttp, running each blocking
 * call on the IO dispatcher. login posts the credentials as a form and hands back the Set-Cookie
 * headers for the caller to store. The injected cookie lambda then supplies that session to every
 * later request. currentUser and logout send the cookie themselves, while createDevice and device
 * go through call, which turns a missing cookie or a 401 into NotLoggedInException and other
 * failures into ApiException.
 */
package fi.obreza.koiratutka.kayttaja

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Traccarin REST API, puhdistettuna vain se mitä tarvitaan. */
class TraccarApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
    /** Palauttaa tallennetun session eväste-headerin, jos kirjautunut. */
    private val cookie: () -> String?,
) {
    /**
     * Fields the server sends beyond the declared properties are skipped instead of failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The three expected login outcomes; unexpected HTTP statuses are thrown as ApiException
     * instead.
     */
    sealed interface LoginResult {
        data class Success(val cookies: List<String>, val user: User) : LoginResult
        data object NeedsCode : LoginResult
        data object WrongCredentials : LoginResult
    }

    @Serializable
    data class User(val id: Long, val name: String, val administrator: Boolean = false)

    @Serializable
    data class Device(
        val id: Long,
        val name: String,
        val uniqueId: String,
        val status: String? = null,
        // Viimeisimmän päivityksen aikaleima; null jos sitä ei ole saatu.
        val lastUpdate: String? = null,
    )

    suspend fun login(email: String, password: String, code: String?): LoginResult =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder()
                .add("email", email)
                .add("password", password)
            /**
             * The code field is only sent when given, so a first attempt can go without it and a
             * retry after NeedsCode can include it.
             */
            if (code != null) {
                form.add("code", code)
            }

            val request = Request.Builder()
                .url("$baseUrl/api/session")
                .post(form.build())
                .build()

            /**
             * The TOTP check must come before the plain 401 branch, or two-factor prompts would be
             * reported as wrong credentials.
             */
            client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> LoginResult.Success(
                        cookies = response.headers("Set-Cookie"),
                        user = json.decodeFromString(
                            User.serializer(),
                            response.body?.string().orEmpty(),
                        ),
                    )
                    // 401 + WWW-Authenticate: TOTP = käyttäjä on 2FA-kirjaudutussa.
                    response.code == 401 && response.header("WWW-Authenticate") == "TOTP" ->
                        LoginResult.NeedsCode
                    // A 401 without the TOTP header means bad email or password; other failures,
                    // for example 500, throw.
                    response.code == 401 -> LoginResult.WrongCredentials
                    else -> throw ApiException(response.code)
                }
            }
        }

    /** Null kun ei kirjautunut (eli sessio tyhjä tai vanhentunut). */
    suspend fun currentUser(): User? = withContext(Dispatchers.IO) {
        // With no stored cookie the result is null and no request is made.
        val cookie = cookie() ?: return@withContext null
        val request = Request.Builder()
            .url("$baseUrl/api/session")
            .header("Cookie", cookie)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> json.decodeFromString(
                    User.serializer(),
                    response.body?.string().orEmpty(),
                )
                // Both 401 and 404 count as no valid session; any other error status throws.
                response.code == 401 || response.code == 404 -> null
                else -> throw ApiException(response.code)
            }
        }
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // Without a cookie there is no session to delete, so it returns silently.
            val cookie = cookie() ?: return@withContext
            val request = Request.Builder()
                .url("$baseUrl/api/session")
                .header("Cookie", cookie)
                .delete()
                .build()

            // The status is not checked, so a failed logout does not throw; the response is only
            // closed to release the connection.
            client.newCall(request).execute().close()
        }
    }

    /**
     * Rekisteröi tutka Traccariin kategorialla "animal".
     */
    suspend fun createDevice(name: String, uniqueId: String): Device =
        withContext(Dispatchers.IO) {
            // Every device created here gets the category "animal".
            val body = json
                .encodeToString(NewDevice.serializer(), NewDevice(name, uniqueId, "animal"))
                .toRequestBody("application/json".toMediaType())

            json.decodeFromString(
                Device.serializer(),
                call(Request.Builder().url("$baseUrl/api/devices").post(body)),
            )
        }

    /**
     * Querying by id returns a list; an empty list yields null.
     */
    suspend fun device(id: Long): Device? = withContext(Dispatchers.IO) {
        json.decodeFromString(
            ListSerializer(Device.serializer()),
            call(Request.Builder().url("$baseUrl/api/devices?id=$id").get()),
        ).firstOrNull()
    }

    /**
     * Adds the session cookie and asks for JSON, returning the raw body, or an empty string when
     * there is none.
     */
    private fun call(builder: Request.Builder): String {
        val cookie = cookie() ?: throw NotLoggedInException()
        val request = builder.header("Cookie", cookie).header("Accept", "application/json").build()

        client.newCall(request).execute().use { response ->
            if (response.code == 401) throw NotLoggedInException()
            if (!response.isSuccessful) throw ApiException(response.code)
            return response.body?.string().orEmpty()
        }
    }

    @Serializable
    private data class NewDevice(val name: String, val uniqueId: String, val category: String)

    /**
     * Carries the HTTP status code of the failed response.
     */
    class ApiException(val code: Int) : Exception("HTTP $code")

    class NotLoggedInException : Exception("Ei kirjautunut")
}
