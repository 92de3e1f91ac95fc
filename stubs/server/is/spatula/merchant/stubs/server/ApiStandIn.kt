// A stand-in for the merchant API server, for local runs and tests: an HTTP + WebSocket server on
// 127.0.0.1 (OkHttp's MockWebServer) that serves <base>/api/v1/... and <base>/api/v1/pos/live from
// in-memory state seeded from stubs/server/data.json. Run by itself with main() below, or
// in-process: ApiStandIn().start() returns the base URL to hand to the app (spatula.apiHost).
package `is`.spatula.merchant.stubs.server

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A handler's raw answer (receipt renders): sent as it is, outside the JSON envelope. */
internal class Raw(val contentType: String, val bytes: ByteArray)

/** A handler's answer for something it created: the envelope with HTTP 201. */
internal class Created(val data: Any?)

/** One request as a route sees it. */
internal class Call(
    val params: Map<String, String>,
    private val request: RecordedRequest,
    val body: JsonObject,
    val token: String?,
) {
    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)?.takeIf { it.isNotEmpty() }
}

/**
 * One endpoint: [method] and a path pattern under /api/v1/ whose `{name}` segments become params.
 * [kind] is what `pos/live` is told after the handler changed something; null for reads and records.
 */
internal class Route(val method: String, pattern: String, val kind: String?, val handler: (Call) -> Any?) {
    private val segments = pattern.split('/')

    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        segments.zip(path).forEach { (s, p) ->
            if (s.startsWith("{")) params[s.trim('{', '}')] = p else if (s != p) return null
        }
        return params
    }
}

/**
 * The merchant API stand-in. [dataFile] is the seed (default: stubs/server/data.json, see
 * [StandInState.loadSeed]). Every route but `pos/pair` needs `Authorization: Bearer <token>` with a
 * token that pairing (or [issueToken]) handed out.
 */
class ApiStandIn(dataFile: File? = null) {
    private val state = StandInState(StandInState.loadSeed(dataFile))
    private val routes: List<Route> = deviceRoutes(state) + orderRoutes(state) + storeRoutes(state) + floorRoutes(state)
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    private var server: MockWebServer? = null

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port) and returns `http://127.0.0.1:PORT/api/v1/`. */
    fun start(port: Int = 0): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drop them so long runs stay small.
                while (s.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return handle(request)
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return baseUrl()
    }

    fun baseUrl(): String = "http://127.0.0.1:${server?.port ?: error("not started")}/api/v1/"

    fun shutdown() {
        sockets.forEach { it.close(1001, "server shutting down") }
        sockets.clear()
        server?.shutdown()
        server = null
    }

    /** A device token, as pairing would give one: lets a test call the API without pairing first. */
    fun issueToken(): String = synchronized(state) { newToken() }

    /** Sends `{"type":"changed","kind":kind}` to every open `pos/live` socket. */
    fun signal(kind: String) {
        val text = """{"type":"changed","kind":"$kind"}"""
        sockets.forEach { if (!it.send(text)) sockets.remove(it) }
    }

    /**
     * A new pending order as a customer would place it (what `pos/test-order` makes, without the test flag),
     * with [fields] set over it: a scheduled, marketplace or courier order.
     */
    fun placeOrder(orderType: String = "pickup", customerName: String = "Walk-up Customer", vararg fields: Pair<String, Any?>): String {
        val id = synchronized(state) {
            state.save(state.createOrder(orderType, test = false, customerName = customerName).with(*fields)).str("id")!!
        }
        signal("orders")
        return id
    }

    /** A customer chat message on [orderId], unread until the app marks it read. */
    fun customerMessage(orderId: String, text: String) {
        synchronized(state) {
            state.order(orderId)
            state.messages += obj(
                "id" to state.nextId("msg"), "orderId" to orderId, "senderType" to "customer",
                "senderName" to state.order(orderId).str("customerName"), "message" to text, "createdAt" to state.nowIso(),
            )
        }
        signal("order_chat")
    }

    /** A copy of one stored order (as served), or null. */
    fun order(id: String): JsonObject? = synchronized(state) { state.orders[id]?.let { state.orderView(it) } }

    /** The seeded store, settings and tokens: lets a test read what it is running against. */
    fun store(): JsonObject = synchronized(state) { state.store }
    fun settings(): JsonObject = synchronized(state) { state.settings }

    /** The FCM record the device with [token] holds, as `pos/fcm-subscribe` saved it, or null. */
    fun pushSubscription(token: String): JsonObject? = synchronized(state) { state.pushSubscriptions["$token:fcm"] }

    internal fun newToken(): String =
        UUID.randomUUID().toString().replace("-", "").also { state.deviceTokens += it }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "BAD_REQUEST", "No request URL")
        val full = url.encodedPath
        if (!full.startsWith(PREFIX)) return error(404, "NOT_FOUND", "No route for $full")
        val path = url.pathSegments.drop(2).filter { it.isNotEmpty() }
        val joined = path.joinToString("/")
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val authorised = synchronized(state) { token != null && token in state.deviceTokens }
        if (joined != "pos/pair" && !authorised) {
            return error(401, "UNAUTHORIZED", "Missing or unknown device token")
        }
        if (joined == "pos/live") return MockResponse().withWebSocketUpgrade(LiveListener())
        val matching = routes.mapNotNull { r -> r.match(path)?.let { r to it } }
        if (matching.isEmpty()) return error(404, "NOT_FOUND", "No route for ${request.method} $joined")
        val (route, params) = matching.firstOrNull { it.first.method == request.method }
            ?: return error(405, "METHOD_NOT_ALLOWED", "${request.method} not allowed on $joined")
        return try {
            val text = request.body.readUtf8()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else {
                runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
                    ?: return error(400, "VALIDATION_ERROR", "Body must be a JSON object")
            }
            val result = synchronized(state) { route.handler(Call(params, request, body, token)) }
            route.kind?.let(::signal)
            when (result) {
                is Raw -> MockResponse().setResponseCode(200).addHeader("Content-Type", result.contentType)
                    .setBody(Buffer().write(result.bytes))
                is Created -> envelope(201, result.data, joined)
                else -> envelope(200, result, joined)
            }
        } catch (e: ApiFail) {
            error(e.status, e.code, e.message.orEmpty())
        } catch (e: Exception) {
            error(500, "INTERNAL_ERROR", e.toString())
        }
    }

    private fun envelope(status: Int, data: Any?, path: String): MockResponse {
        val body = obj("success" to true, "data" to data)
        val response = json(status, body)
        if (path == "pos/orders") {
            response.addHeader("X-Shipday-Connected", (state.shipday.bool("connected") ?: false).toString())
            state.shipday.str("dispatchMode")?.let { response.addHeader("X-Shipday-Dispatch-Mode", it) }
        }
        return response
    }

    private fun error(status: Int, code: String, message: String): MockResponse =
        json(status, obj("success" to false, "error" to obj("code" to code, "message" to message)))

    private fun json(status: Int, body: JsonElement): MockResponse = MockResponse().setResponseCode(status)
        .addHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** One `pos/live` socket: kept for [signal]; client "ping" texts need no answer. */
    private inner class LiveListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    private companion object {
        const val PREFIX = "/api/v1/"
    }
}

/** Runs the stand-in by itself: `ApiStandInKt [port] [data.json]`, port 8787 by default. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val standIn = ApiStandIn(args.getOrNull(1)?.let(::File))
    val base = standIn.start(port)
    println("API stand-in: $base")
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIn.shutdown(); done.countDown() })
    done.await()
}
