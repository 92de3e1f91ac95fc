package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A WebSocket client for the POS live-updates endpoint (`pos/live`).
 *
 * The server pushes a small `ServerMessage` hint naming which resource changed; it is
 * republished as a [DeviceSignal] on [signals].
 *
 * # Error handling and backoff
 *
 * - Every reconnect uses capped exponential backoff with jitter.
 * - HTTP 401 stops the client outright.
 * - HTTP 403/404 mark the feature unavailable and stop reconnecting until [connect] is called again.
 * - Any other failure schedules another attempt.
 */
@Singleton
class LiveUpdatesClient @Inject constructor(
    private val client: OkHttpClient,
    private val apiHostProvider: ApiHostProvider,
    private val deviceAuth: DeviceAuthRepository,
) {
    /**
     * SupervisorJob keeps one failed reconnect or ping coroutine from cancelling the scope, so
     * later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Lenient decoding that ignores fields this client doesn't know.
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * tryEmit never suspends the OkHttp callback thread. When a collector lags and all 32 slots
     * are full, the signal is dropped instead. With no collectors, signals are simply discarded.
     */
    private val _signals = MutableSharedFlow<DeviceSignal>(extraBufferCapacity = 32)
    /** Which resource changed — fan out to any screen interested in that signal. */
    val signals: SharedFlow<DeviceSignal> = _signals.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null

    // When `true`, a dropped connection is re-established; a 401 or a missing device token
    // clears it so we stop trying to reconnect.
    @Volatile private var wantConnected = false
    // Consecutive connection failures; reset on a successful open and used to scale the backoff.
    private var retryAttempt = 0
    // Set when the server answered 403/404 for the endpoint; blocks reconnects until connect() resets it.
    @Volatile private var featureUnavailable = false

    private val listener = object : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            // Locks the client rather than the listener object, so this shares the monitor used by
            // the @Synchronized methods.
            synchronized(this@LiveUpdatesClient) {
                retryAttempt = 0
                _connected.value = true
            }
            startPing(ws)
        }

        override fun onMessage(ws: WebSocket, text: String) {
            val message = try {
                json.decodeFromString(ServerMessage.serializer(), text)
            } catch (_: Exception) {
                return // malformed; ignore
            }
            // Message types other than "changed" are ignored.
            when (message.type) {
                "changed" -> {
                    val kind = when (message.kind) {
                        "orders" -> SignalKind.ORDERS
                        "receipt_design" -> SignalKind.RECEIPT_DESIGN
                        "order_chat" -> SignalKind.ORDER_CHAT
                        "store_status" -> SignalKind.STORE_STATUS
                        else -> SignalKind.UNKNOWN
                    }
                    _signals.tryEmit(DeviceSignal(kind))
                }
            }
        }

        override fun onClosing(ws: WebSocket, code: Int, reason: String) {
            // A close frame carries no HTTP code, so a server-initiated close always goes down the
            // retry path.
            ws.close(NORMAL_CLOSURE, null)
            handleDrop(ws, null)
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            // A response exists only when the failure came with an HTTP response, such as a
            // rejected upgrade. Otherwise the code is null and a retry is scheduled.
            handleDrop(ws, response?.code)
        }
    }

    /**
     * Opens (or keeps open) the live-updates WebSocket. Safe to call every time the app
     * foregrounds or every time the device is confirmed authenticated — it no-ops if a
     * socket is already open or there's no device token to authenticate the upgrade with.
     */
    @Synchronized
    fun connect() {
        if (deviceAuth.deviceToken.isNullOrBlank()) return
        // This is set before the open-socket check so that a drop on an already open socket is
        // still retried.
        wantConnected = true
        // An explicit connect lifts a block left by a 403 or 404.
        featureUnavailable = false
        if (webSocket != null) return
        openSocket()
    }

    /** Closes the socket and stops any reconnect and ping loops. */
    @Synchronized
    fun disconnect() {
        wantConnected = false
        reconnectJob?.cancel()
        reconnectJob = null
        pingJob?.cancel()
        pingJob = null
        webSocket?.close(NORMAL_CLOSURE, "client closing")
        webSocket = null
        _connected.value = false
    }

    // Opens a socket to the live endpoint on the current host, as long as a device token
    // exists and a connection is still wanted.
    @Synchronized
    private fun openSocket() {
        val token = deviceAuth.deviceToken
        // Re-checked here because a delayed reconnect can fire after disconnect() or after the
        // token is cleared.
        if (token.isNullOrBlank() || !wantConnected) return

        val request = Request.Builder()
            .url("${apiHostProvider.currentBaseUrl()}pos/live")
            .build()

        webSocket = client.newWebSocket(request, listener)
    }

    @Synchronized
    private fun handleDrop(ws: WebSocket, code: Int?) {
        // A late callback from a socket we've already replaced is stale; ignore it.
        if (ws != webSocket) return
        _connected.value = false
        pingJob?.cancel()
        pingJob = null
        webSocket = null
        when {
            code == 401 -> {
                // The device is no longer authorized; stop this client.
                wantConnected = false
            }
            code == 403 || code == 404 -> {
                // The endpoint isn't available for this device; stop reconnecting until
                // connect() is called again.
                featureUnavailable = true
            }
            else -> scheduleReconnect()
        }
    }

    /**
     * Retries while [wantConnected] holds, using capped exponential backoff with jitter.
     * The delay resets to the base once a connection actually opens
     * ([retryAttempt] = 0 in `onOpen`). A 401 stops the client and a 403/404 marks the
     * feature unavailable, so neither lands here.
     */
    @Synchronized
    private fun scheduleReconnect() {
        if (!wantConnected || featureUnavailable) return
        if (deviceAuth.deviceToken.isNullOrBlank()) {
            wantConnected = false // can't authenticate a retry without a login
            return
        }
        // Only one pending retry exists at a time.
        reconnectJob?.cancel()
        // The shift is capped at 5, so the value can't overflow. Delays run 1 s, 2 s, 4 s, 8 s, 16
        // s, then 32 s, which is capped to 30 s.
        val capped = minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl minOf(retryAttempt, 5))
        // nextLong needs a positive bound. Jitter falls in [0, capped/4): 0 to 249 ms on the first
        // retry and up to 7499 ms at the cap, so the longest wait is just under 37.5 s.
        val jitter = Random.nextLong((capped / 4).coerceAtLeast(1))
        retryAttempt++
        reconnectJob = scope.launch {
            delay(capped + jitter)
            openSocket()
        }
    }

    // Sends a "ping" text message at a fixed interval until sending fails.
    // Restarted on every open so ping cadence always matches the current session.
    private fun startPing(ws: WebSocket) {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (true) {
                delay(PING_INTERVAL_MS)
                // The loop is tied to the socket it was started for, so a later socket never
                // receives this loop's pings.
                if (!ws.send("ping")) return@launch // socket closed
            }
        }
    }

    private companion object {
        // RFC 6455 §7.4.1: 1000 is a normal, clean closure.
        const val NORMAL_CLOSURE = 1000

        const val PING_INTERVAL_MS = 30_000L

        const val BASE_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
    }
}
