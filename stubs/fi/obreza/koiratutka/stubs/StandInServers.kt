// STAND-IN, not the real servers: a small in-memory replacement for the servers that the app calls
// (Traccar's REST API and its OsmAnd GPS endpoint, the invite service /kutsu/api and the porukka
// service /porukka/api), for tests and for the start on this machine. Serves 127.0.0.1 only.
package fi.obreza.koiratutka.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class StandInServers(accounts: File) {
    class Account(
        val id: Long, val email: String, var password: String, val name: String,
        val role: String, val code: String?,
    )
    class Device(
        val id: Long, val owner: Long, val name: String, val uniqueId: String, val category: String,
        val kind: String, var hidden: Boolean = false, var lastUpdate: String? = null,
        var status: String = "offline",
    )
    class Group(val id: Long, val name: String, val leader: Long, var code: String) {
        val members = mutableListOf(leader)
        val shares = mutableMapOf<Long, Boolean>()
    }
    class Invite(val note: String, val validUntil: LocalDate, var used: Boolean = false)
    /** Fix received on the GPS endpoint: unique id and OsmAnd's query parameters. */
    class Position(val uniqueId: String, val params: Map<String, String>)

    private class Refusal(val status: Int, val reason: String, val text: String) : Exception(text)

    val accounts = mutableListOf<Account>()
    val devices = mutableListOf<Device>()
    val groups = mutableListOf<Group>()
    val invites = mutableMapOf<String, Invite>()
    val positions = mutableListOf<Position>()
    private val sessions = mutableMapOf<String, Long>()
    private var nextId = 1L
    private val servers = mutableListOf<HttpServer>()

    /** Set false to make the GPS endpoint answer 503, as when it is down. */
    @Volatile var gpsUp = true

    init {
        accounts.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
            val f = it.split(";")
            addAccount(f[0], f[1], f[2], f[3], f.getOrNull(4)?.ifBlank { null })
        }
    }

    @Synchronized
    fun addAccount(email: String, password: String, name: String, role: String, code: String?) =
        Account(nextId++, email, password, name, role, code).also { accounts += it }

    /** Starts the web server (Traccar, kutsu, porukka) and the GPS endpoint on 127.0.0.1. */
    fun start(webPort: Int, gpsPort: Int): StandInServers {
        serve(webPort, ::web)
        serve(gpsPort, ::gps)
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    private fun serve(port: Int, handler: (HttpExchange) -> Pair<Int, Any>) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val (status, reply) = try {
                synchronized(this) { handler(ex) }
            } catch (e: Refusal) {
                e.status to obj("syy" to e.reason, "virhe" to e.text)
            }
            val body = reply.toString()
            val bytes = body.toByteArray()
            if (body.startsWith("{") || body.startsWith("[")) ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
    }

    // ---- Traccar's OsmAnd endpoint ----

    private fun gps(ex: HttpExchange): Pair<Int, Any> {
        if (!gpsUp) return 503 to ""
        val params = query(ex.requestURI.rawQuery) + query(ex.requestBody.readBytes().decodeToString())
        val device = devices.firstOrNull { it.uniqueId == params["id"] } ?: return 400 to ""
        positions += Position(device.uniqueId, params)
        device.lastUpdate = Instant.now().toString()
        device.status = "online"
        return 200 to ""
    }

    // ---- Traccar, kutsu and porukka ----

    private fun web(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val text = ex.requestBody.readBytes().decodeToString()
        val cookie = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("JSESSIONID=") }?.substringAfter("=")
        val user = cookie?.let { sessions[it] }?.let { id -> accounts.first { it.id == id } }
        if (path == "/api/session") return session(ex, method, text, cookie, user)
        if (path == "/kutsu/api/tilit" && method == "POST") return signup(body(text))
        user ?: return 401 to ""
        if (path == "/api/devices") {
            if (method == "GET") {
                val id = query(ex.requestURI.rawQuery)["id"]?.toLong()
                // Only lookup by id is served: without an id parameter the filter matches nothing
                // and the answer is an empty array, unlike Traccar, which then lists the user's
                // devices.
                return 200 to JsonArray(devices.filter { it.id == id && (it.owner == user.id || user.role == "admin") }.map(::traccarDevice))
            }
            val b = body(text)
            if (devices.any { it.uniqueId == b.str("uniqueId") }) return 400 to "Duplicate uniqueId"
            return 200 to traccarDevice(newDevice(user, b.str("name"), b.str("uniqueId"), b.str("category"), "koira"))
        }
        if (path == "/kutsu/api/koodit" && method == "POST") {
            if (user.role != "admin") throw Refusal(403, "yllapitaja", "Vain ylläpitäjä voi luoda kutsukoodeja.")
            val code = UUID.randomUUID().toString().take(8).uppercase()
            invites[code] = Invite(body(text).str("huomio"), LocalDate.now().plusDays(7))
            return 200 to obj("koodi" to code, "voimassa" to invites.getValue(code).validUntil.format(FINNISH_DATE))
        }
        if (path.startsWith("/porukka/api/")) return porukka(path.removePrefix("/porukka/api/"), method, body(text), user)
        return 404 to ""
    }

    private fun session(ex: HttpExchange, method: String, text: String, cookie: String?, user: Account?): Pair<Int, Any> =
        when (method) {
            "POST" -> {
                val form = query(text)
                // Passwords are compared as written in the accounts file, while Traccar keeps a
                // salted hash and checks against that.
                val account = accounts.firstOrNull { it.email == form["email"] && it.password == form["password"] }
                when {
                    account == null -> 401 to ""
                    account.code != null && form["code"] == null -> {
                        ex.responseHeaders.add("WWW-Authenticate", "TOTP")
                        401 to ""
                    }
                    account.code != null && form["code"] != account.code -> 401 to ""
                    else -> {
                        val id = UUID.randomUUID().toString()
                        sessions[id] = account.id
                        ex.responseHeaders.add("Set-Cookie", "JSESSIONID=$id; Path=/")
                        200 to user(account)
                    }
                }
            }
            "DELETE" -> {
                sessions.remove(cookie)
                204 to ""
            }
            else -> if (user == null) 404 to "" else 200 to user(user)
        }

    private fun signup(b: JsonObject): Pair<Int, Any> {
        val invite = invites[b.str("koodi").trim().uppercase()]
        if (invite == null || invite.used || invite.validUntil.isBefore(LocalDate.now())) {
            throw Refusal(400, "koodi", "Kutsukoodi ei kelpaa tai se on jo käytetty.")
        }
        if (accounts.any { it.email.equals(b.str("email"), ignoreCase = true) }) {
            throw Refusal(409, "email", "Sähköpostiosoitteella on jo tili.")
        }
        invite.used = true
        addAccount(b.str("email"), b.str("salasana"), b.str("nimi"), "user", null)
        return 201 to "{}"
    }

    private fun porukka(path: String, method: String, b: JsonObject, user: Account): Pair<Int, Any> {
        if (path == "tila" && method == "GET") return 200 to state(user)
        if (user.role == "admin") throw Refusal(403, "yllapitaja", "Ylläpitäjä ei voi kuulua porukoihin.")
        if (user.role != "user") throw Refusal(403, "tili", "Tililläsi ei voi käyttää porukoita.")
        val parts = path.split("/")
        when {
            path == "laitteet" -> {
                val d = newDevice(user, b.str("nimi"), b.str("tunnus"),
                    if (b.str("laji") == "metsastaja") "person" else "animal", b.str("laji"))
                return 200 to obj("id" to d.id, "tunnus" to d.uniqueId)
            }
            parts[0] == "laitteet" && parts.getOrNull(2) == "nakyvyys" -> {
                ownDevice(user, parts[1].toLong()).hidden = b.getValue("piilossa").jsonPrimitive.boolean
                return 200 to "{}"
            }
            path == "porukat" -> {
                val g = Group(nextId++, b.str("nimi"), user.id, newCode())
                groups += g
                return 200 to group(g)
            }
            path == "liity" -> {
                val g = groups.firstOrNull { it.code == b.str("koodi").uppercase() }
                    ?: throw Refusal(404, "koodi", "Koodilla ei löytynyt porukkaa.")
                if (user.id !in g.members) g.members += user.id
                return 200 to group(g)
            }
        }
        val g = groups.firstOrNull { it.id == parts[1].toLongOrNull() && user.id in it.members }
            ?: throw Refusal(404, "porukka", "Porukkaa ei löydy.")
        val action = parts.getOrNull(2)
        if (action != "jako" && action != "poistu" && g.leader != user.id) {
            throw Refusal(403, "vetaja", "Vain porukan vetäjä voi tehdä tämän.")
        }
        when (action) {
            "jako" -> g.shares[ownDevice(user, b.getValue("laite").jsonPrimitive.long).id] =
                b.getValue("jaettu").jsonPrimitive.boolean
            "poistu" -> {
                if (g.leader == user.id) throw Refusal(400, "vetaja", "Vetäjä ei voi poistua: poista porukka.")
                g.members -= user.id
            }
            "uusi-koodi" -> {
                g.code = newCode()
                return 200 to obj("koodi" to g.code)
            }
            "poista-jasen" -> g.members -= b.getValue("kayttaja").jsonPrimitive.long
            "poista" -> groups -= g
            else -> return 404 to ""
        }
        return 200 to "{}"
    }

    private fun state(user: Account): JsonObject {
        val own = devices.filter { it.owner == user.id }
        val mine = groups.filter { user.id in it.members }.map { g ->
            JsonObject(mapOf(
                "id" to JsonPrimitive(g.id), "nimi" to JsonPrimitive(g.name),
                "vetaja" to JsonPrimitive(g.leader == user.id),
                "koodi" to JsonPrimitive(g.code.takeIf { g.leader == user.id }),
                "jasenet" to JsonArray(g.members.map { m ->
                    val a = accounts.first { it.id == m }
                    JsonObject(mapOf("id" to JsonPrimitive(a.id), "nimi" to JsonPrimitive(a.name),
                        "vetaja" to JsonPrimitive(m == g.leader)))
                }),
                "jaot" to JsonArray(own.filter { it.id in g.shares }.map {
                    JsonObject(mapOf("laite" to JsonPrimitive(it.id), "jaettu" to JsonPrimitive(g.shares[it.id])))
                }),
            ))
        }
        val laitteet = own.map {
            JsonObject(mapOf("id" to JsonPrimitive(it.id), "nimi" to JsonPrimitive(it.name),
                "laji" to JsonPrimitive(it.kind), "piilossa" to JsonPrimitive(it.hidden)))
        }
        return JsonObject(mapOf("porukat" to JsonArray(mine), "laitteet" to JsonArray(laitteet)))
    }

    private fun newDevice(user: Account, name: String, uniqueId: String, category: String, kind: String) =
        Device(nextId++, user.id, name, uniqueId, category, kind).also { devices += it }

    private fun ownDevice(user: Account, id: Long) = devices.firstOrNull { it.id == id && it.owner == user.id }
        ?: throw Refusal(404, "laite", "Laitetta ei löydy.")

    private fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..2).joinToString("-") { (1..5).map { chars.random() }.joinToString("") }
    }

    private fun traccarDevice(d: Device) = obj("id" to d.id, "name" to d.name, "uniqueId" to d.uniqueId,
        "category" to d.category, "status" to d.status, "lastUpdate" to d.lastUpdate)

    private fun group(g: Group) = obj("id" to g.id, "nimi" to g.name, "koodi" to g.code)

    private fun user(a: Account) = obj("id" to a.id, "name" to a.name, "email" to a.email,
        "administrator" to (a.role == "admin"))

    companion object {
        private val FINNISH_DATE = DateTimeFormatter.ofPattern("d.M.yyyy 'asti'")

        private fun body(text: String): JsonObject =
            if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject

        private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

        private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) ->
            k to when (v) {
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                null -> JsonPrimitive(null as String?)
                else -> JsonPrimitive(v.toString())
            } as JsonElement
        })

        private fun query(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        /** Ports of the addresses that the build wrote into BuildConfig (mvn -Pstandin). */
        fun port(url: String) = URI(url).port

        @JvmStatic
        fun main(args: Array<String>) {
            StandInServers(File(args.getOrElse(0) { "stubs/tilit.csv" }))
                .start(args.getOrElse(1) { "8082" }.toInt(), args.getOrElse(2) { "5055" }.toInt())
            println("Korvikepalvelimet käynnissä: http://127.0.0.1:${args.getOrElse(1) { "8082" }}")
        }
    }
}
