/*
 * Stand-in for the Skipper backend (api/skipper-app/...) and its sign-in service (auth/v1/token),
 * which can't be had here: one small HTTP server on the JDK's com.sun.net.httpserver. Each request
 * goes to the handler that the route files beside this one register; every api/skipper-app call
 * but the routes marked open needs a live bearer token, and every reply is JSON in the app's own
 * model shapes or an error payload that the app's client reads ({error, message, ...}).
 */
package it.selvitro.skipper.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/** JSON of the stand-in: request bodies may carry keys it doesn't read; replies leave nulls out. */
val J = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/**
 * A running stand-in on 127.0.0.1. Each [start] gets its own fresh [state], seeded from
 * `stubs/standin-seed.json` with its dates relative to today; [port] is the bound port.
 * Screen tests start one in-process on a free port and point the app's clients at it:
 *
 *     val standIn = StandIn.start()                  // port 0 = a free port
 *     val base = "http://127.0.0.1:${standIn.port}"  // apiBase and gotrueBase
 *     val auth = SkipperAuthStore(store, gotrueBaseUrl = base)
 *     auth.login(DEMO_EMAIL, DEMO_PASSWORD); val api = SkipperApi(auth, baseUrl = base)
 *     ...
 *     standIn.stop()
 *
 * Access tokens live [State.tokenTtlSeconds] (default one hour; fewer than 60 make the app refresh
 * before every call).
 */
class StandIn private constructor(private val server: HttpServer, val state: State) {
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    companion object {
        /** Every route of the stand-in; each route file adds its own. */
        val routes = Routes().apply {
            signInRoutes()
            agendaRoutes()
            closureRoutes()
            bookingRoutes()
            accountRoutes()
            forecastRoutes()
            extRoutes()
            catalogRoutes()
            gareRoutes()
            clientRoutes()
            chatRoutes()
            charterLinkRoutes()
            get("/media/{name}", open = true) {
                val name = param("name")
                val bytes = state.media[name] ?: StandIn::class.java.getResource("/standin-media/$name")?.readBytes()
                    ?: fail(404, "not_found", "Immagine non trovata.")
                Raw(if (name.endsWith(".png")) "image/png" else "image/jpeg", bytes)
            }
        }

        fun start(port: Int = 0, tokenTtlSeconds: Long = 3600): StandIn {
            val state = State.seeded(tokenTtlSeconds)
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/") { handle(it, state) }
            server.start()
            return StandIn(server, state)
        }
    }
}

/** The demo operator of the data file (README.md). */
const val DEMO_EMAIL = "demo@skipper.test"
const val DEMO_PASSWORD = "demo1234"

/** `mvn -q test-compile exec:java@backend`, port from `-Dstandin.port` (default 8787). */
fun main() {
    val standIn = StandIn.start(System.getProperty("standin.port")?.toIntOrNull() ?: 8787)
    println("Stand-in su http://127.0.0.1:${standIn.port} · accesso demo: $DEMO_EMAIL / $DEMO_PASSWORD")
    printCharterLinks(standIn.state)
    Thread.currentThread().join()
}

/** A handler's reply that is not JSON (an image, a PDF). */
class Raw(val contentType: String, val bytes: ByteArray)

/** An error reply: status and the payload `{error, message, ...extra}`. */
class Fault(val status: Int, val error: String, message: String?, val extra: Map<String, JsonElement>) :
    Exception(message)

fun fail(status: Int, error: String, message: String? = null, vararg extra: Pair<String, JsonElement>): Nothing =
    throw Fault(status, error, message, extra.toMap())

/** 422 with the message the app shows (SkipperApiException.Validation). */
fun invalid(message: String): Nothing = fail(422, "invalid", message)

typealias Handler = Call.() -> Any

class Route(val method: String, val segments: List<String>, val open: Boolean, val handler: Handler)

/**
 * The route table. A path is under `api/skipper-app/` unless it starts with "/"; a `{name}`
 * segment takes any one segment, and literal segments win over `{name}` ones. Open routes need
 * no sign-in.
 */
class Routes {
    private val all = mutableListOf<Route>()

    fun on(method: String, path: String, open: Boolean = false, handler: Handler) {
        val full = if (path.startsWith("/")) path.drop(1) else "api/skipper-app/$path"
        all += Route(method, full.split('/'), open, handler)
    }

    fun get(path: String, open: Boolean = false, handler: Handler) = on("GET", path, open, handler)
    fun post(path: String, open: Boolean = false, handler: Handler) = on("POST", path, open, handler)
    fun put(path: String, handler: Handler) = on("PUT", path, false, handler)
    fun patch(path: String, open: Boolean = false, handler: Handler) = on("PATCH", path, open, handler)
    fun delete(path: String, handler: Handler) = on("DELETE", path, false, handler)

    fun find(method: String, segments: List<String>): Pair<Route, Map<String, String>>? = all
        .filter { it.method == method && it.segments.size == segments.size }
        .mapNotNull { route ->
            val params = mutableMapOf<String, String>()
            val fits = route.segments.zip(segments).all { (want, got) ->
                if (want.startsWith("{")) { params[want.trim('{', '}')] = got; true } else want == got
            }
            if (fits) route to params else null
        }
        .minByOrNull { (route, _) -> route.segments.count { it.startsWith("{") } }
}

/** One request as a handler sees it. */
class Call(
    val exchange: HttpExchange,
    val state: State,
    private val signedIn: Account?,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
) {
    /** The signed-in operator. */
    val acc: Account get() = signedIn ?: fail(401, "unauthorized", "Accesso richiesto.")

    /** The address the app reached the stand-in at, for the absolute URLs in replies. */
    val base: String get() = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1")

    /** [path] as an absolute URL (stored media paths are relative to the stand-in). */
    fun url(path: String?): String? = path?.let { if (it.startsWith("http")) it else "$base/$it" }

    fun param(name: String): String = params.getValue(name)

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
    fun num(key: String): Double? = (body[key] as? JsonPrimitive)?.doubleOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull

    /** The body decoded as [T]; a 422 when it doesn't fit. */
    inline fun <reified T> bodyAs(): T =
        try { J.decodeFromJsonElement(serializer<T>(), body) } catch (e: SerializationException) {
            invalid("Dati non validi.")
        } catch (e: IllegalArgumentException) {
            invalid("Dati non validi.")
        }
}

private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

private fun handle(exchange: HttpExchange, state: State) {
    val (status, reply) = try {
        val uri = exchange.requestURI
        val segments = uri.rawPath.trim('/').split('/').map(::decode)
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val text = exchange.requestBody.readBytes().decodeToString()
        synchronized(state) {
            val match = StandIn.routes.find(exchange.requestMethod, segments)
            val account = state.accountFor(exchange.requestHeaders.getFirst("Authorization"))
            if (segments.take(2) == listOf("api", "skipper-app") && match?.first?.open != true && account == null) {
                fail(401, "unauthorized", "Sessione non valida o scaduta.")
            }
            val (route, params) = match ?: fail(404, "not_found", "Risorsa non trovata.")
            val body = if (text.isBlank()) JsonObject(emptyMap()) else {
                runCatching { J.parseToJsonElement(text).jsonObject }.getOrElse { fail(400, "bad_json", "JSON non valido.") }
            }
            200 to route.handler(Call(exchange, state, account, params, query, body))
        }
    } catch (f: Fault) {
        f.status to buildJsonObject {
            put("error", JsonPrimitive(f.error))
            f.message?.let { put("message", JsonPrimitive(it)) }
            f.extra.forEach { (k, v) -> put(k, v) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        500 to buildJsonObject { put("error", JsonPrimitive("server_error")); put("message", JsonPrimitive(e.toString())) }
    }
    val (type, bytes) = when (reply) {
        is Raw -> reply.contentType to reply.bytes
        is JsonElement -> JSON_TYPE to reply.toString().toByteArray()
        else -> JSON_TYPE to J.encodeToString(serializer(reply.javaClass), reply).toByteArray()
    }
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

private const val JSON_TYPE = "application/json; charset=utf-8"
