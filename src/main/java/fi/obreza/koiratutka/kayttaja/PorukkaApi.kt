/*
 * Wraps a JSON-over-HTTP service for groups and devices. Each public suspend method builds a path
 * and an optional JSON body, then hands them to call, which attaches the session cookie and runs
 * the blocking OkHttp request on the IO dispatcher. Requests with a body go out as POSTs; state is
 * the only one without a body, so it is a GET. Successful responses are decoded with the
 * serializer the method passes in. Failures become NotLoggedInException when there is no cookie or
 * the status is 401, and RejectedException otherwise.
 */
package fi.obreza.koiratutka.kayttaja

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Porukka-palvelun REST-rajapinta. Pyynnöt kulkevat istuntoevästeen kanssa;
 * ilman evästettä heitetään TraccarApi.NotLoggedInException.
 */
class PorukkaApi(private val baseUrl: String, private val client: OkHttpClient,
                 private val cookie: () -> String?) {

	/**
	 * ignoreUnknownKeys lets responses carry fields the data classes do not declare without
	 * decoding failing.
	 */
	private val json = Json { ignoreUnknownKeys = true }
	private val jsonType = "application/json".toMediaType()

	/**
	 * The defaults let an error body with missing fields still decode, leaving those fields as
	 * empty strings that call treats as blank.
	 */
	@Serializable private data class Error(val syy: String = "", val virhe: String = "")

	@Serializable
	data class OwnDevice(val id: Long, val nimi: String, val laji: String, val piilossa: Boolean = false)

	@Serializable
	data class Share(val laite: Long, val jaettu: Boolean)
	@Serializable
	data class Member(val id: Long, val nimi: String, val vetaja: Boolean = false)
	@Serializable
	data class Group(val id: Long, val nimi: String, val vetaja: Boolean = false, val koodi: String? = null,
	                 val jasenet: List<Member> = emptyList(), val jaot: List<Share> = emptyList())
	@Serializable
	data class State(val porukat: List<Group> = emptyList(), val laitteet: List<OwnDevice> = emptyList())
	@Serializable
	data class Code(val koodi: String)
	@Serializable
	data class CreatedDevice(val id: Long, val tunnus: String)

	/** Palvelin hylkäsi pyynnön; reason on palvelimen antama syy. */
	class RejectedException(val reason: String, message: String) : Exception(message)

	suspend fun state(): State = call("/porukka/api/tila", null, State.serializer())

	suspend fun createDevice(name: String, uniqueId: String, kind: String): CreatedDevice =
		call("/porukka/api/laitteet",
			body("nimi" to name, "tunnus" to uniqueId, "laji" to kind), CreatedDevice.serializer())

	/**
	 * Decoding as JsonElement accepts whatever JSON the server returns, so the caller is not tied
	 * to a response shape.
	 */
	suspend fun setHidden(deviceId: Long, hidden: Boolean) {
		call("/porukka/api/laitteet/$deviceId/nakyvyys",
			body("piilossa" to hidden), JsonElement.serializer())
	}

	suspend fun createGroup(name: String): CreatedGroup =
		call("/porukka/api/porukat", body("nimi" to name), CreatedGroup.serializer())

	@Serializable
	data class CreatedGroup(val id: Long, val nimi: String, val koodi: String? = null)

	suspend fun join(code: String): CreatedGroup =
		call("/porukka/api/liity", body("koodi" to code), CreatedGroup.serializer())

	suspend fun setShared(groupId: Long, deviceId: Long, shared: Boolean) {
		call("/porukka/api/porukat/$groupId/jako",
			body("laite" to deviceId, "jaettu" to shared), JsonElement.serializer())
	}

	/**
	 * body() with no fields yields an empty JSON object, which still makes the request a POST
	 * rather than a GET.
	 */
	suspend fun leave(groupId: Long) {
		call("/porukka/api/porukat/$groupId/poistu", body(), JsonElement.serializer())
	}

	suspend fun newCode(groupId: Long): Code =
		call("/porukka/api/porukat/$groupId/uusi-koodi", body(), Code.serializer())

	suspend fun removeMember(groupId: Long, userId: Long) {
		call("/porukka/api/porukat/$groupId/poista-jasen",
			body("kayttaja" to userId), JsonElement.serializer())
	}

	suspend fun delete(groupId: Long) {
		call("/porukka/api/porukat/$groupId/poista", body(), JsonElement.serializer())
	}

	/**
	 * Booleans and numbers stay JSON booleans and numbers, and anything else is sent as its string
	 * form. For example, "laite" to 5L and "jaettu" to true encode as {"laite":5,"jaettu":true}.
	 * If a key repeats, associate keeps the last value.
	 */
	private fun body(vararg fields: Pair<String, Any>): String {
		val map = fields.associate { (k, v) -> k to when (v) {
			is Boolean -> JsonPrimitive(v)
			is Number -> JsonPrimitive(v)
			else -> JsonPrimitive(v.toString())
		} }
		return json.encodeToString(JsonObject.serializer(), JsonObject(map))
	}

	private suspend fun <T> call(path: String, body: String?,
	                             serializer: KSerializer<T>): T =
		withContext(Dispatchers.IO) {
			// The cookie supplier is read on every request, and a missing cookie fails before
			// anything is sent.
			val cookie = cookie() ?: throw TraccarApi.NotLoggedInException()
			val request = Request.Builder()
				.url("$baseUrl$path")
				.header("Cookie", cookie)
				.header("Accept", "application/json")
			// Ilman runkoa pyyntö lähtee GET-pyyntönä.
			if (body != null) request.post(body.toRequestBody(jsonType))

			// use closes the response even when one of the exceptions below is thrown.
			client.newCall(request.build()).execute().use { response ->
				val body = response.body?.string().orEmpty()
				if (!response.isSuccessful) {
					if (response.code == 401) throw TraccarApi.NotLoggedInException()
					// Vastaus ei aina ole JSON-virhettä; silloin käytetään tyhjää virhettä.
					val error = try {
						json.decodeFromString(Error.serializer(), body)
					} catch (e: SerializationException) {
						Error()
					} catch (e: IllegalArgumentException) {
						Error()
					}
					// The reason may be empty. When virhe is blank, the message falls back to the
					// fixed text with the status code; for example, a 503 with a non-JSON body
					// produces "Palvelin ei vastaa (503)...".
					throw RejectedException(error.syy,
						error.virhe.ifBlank { "Palvelin ei vastaa (${response.code}). Yritä hetken päästä uudelleen." })
				}
				// Decoding failures on a successful response are not caught here and propagate to
				// the caller.
				json.decodeFromString(serializer, body)
			}
		}
}
