package `is`.spatula.merchant.core.printing

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.preferences.BtPrintSpeedPreferences
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * True if this saved printer is reached over Bluetooth: anything that is not
 * `sunmi_internal` and whose address is a Bluetooth MAC.
 */
fun PrinterDto.usesBluetooth(): Boolean =
    connectionType != "sunmi_internal" &&
        BluetoothPrinterTransport.isBluetoothMac(ipAddress)

/**
 * Sends a raw byte stream to a Bluetooth thermal printer.
 *
 * One socket per printer (keyed by MAC) is kept open across prints and reused,
 * so later prints skip the connect. An idle sweep closes sockets unused for
 * [IDLE_CLOSE_MS] and links the printer has hung up.
 *
 * Several ways of opening the RFCOMM socket are tried: SPP by UUID (secure and
 * insecure) and channel 1 via reflection. The one that last worked for a printer
 * is remembered and tried first.
 *
 * Throughput is paced to the active [BtPrintSpeedPreferences.Preset]. With flow
 * control on, each chunk waits for XON, and once the printer has sent a flow byte
 * the timed pacing is skipped.
 */
@Singleton
class BluetoothPrinterTransport @Inject constructor(
    @ApplicationContext private val context: Context,
    private val btPrintSpeedPrefs: BtPrintSpeedPreferences,
) {
    private var idleSweep: Job? = null

    // Serialises all link access; a Mutex queues callers rather than blocking a thread.
    private val mutex = Mutex()
    /**
     * Keyed by normalised MAC. Every read and write happens while the mutex is held.
     */
    private val links = HashMap<String, Link>()
    private val writeWatchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "bt-write-watchdog").apply { isDaemon = true }
    }
    /**
     * SupervisorJob keeps one failed sweep from cancelling the scope for later ones.
     */
    private val idleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val strategyPrefs: SharedPreferences =
        context.getSharedPreferences(STRATEGY_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Opens (or reuses) the link to [macAddress] ahead of a print. Failures are
     * only logged and returned.
     */
    suspend fun warm(macAddress: String): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching<Unit> {
                acquireLink(macAddress)
                scheduleIdleSweep()
            }.onFailure {
                Log.d(TAG, "BT warm of $macAddress failed: ${it.message}")
            }
        }
    }

    suspend fun printRaw(macAddress: String, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                sendOverLink(macAddress, bytes)
            }.onFailure {
                Log.w(TAG, "BT print to $macAddress failed: ${it.message}")
            }
        }
    }

    private fun sendOverLink(macAddress: String, bytes: ByteArray) {
        // The preset is read once, so a retried job keeps the same pacing.
        val preset = btPrintSpeedPrefs.current()
        var link = acquireLink(macAddress)
        try {
            streamRateLimited(link, bytes, preset)
        } catch (e: IOException) {
            // Closing the link also removes it from the map, so the acquireLink below opens a new
            // socket rather than returning this one.
            closeLink(link)
            // A stale link (it failed before a single byte of the job was sent)
            // is retried once on a fresh link. Any other failure, or a failure
            // on the second link, propagates.
            if (e is StaleLinkException) {
                Log.d(TAG, "BT link to $macAddress was stale — reconnecting once")
                link = acquireLink(macAddress)
                try {
                    streamRateLimited(link, bytes, preset)
                } catch (e2: IOException) {
                    closeLink(link)
                    throw e2
                }
            } else {
                throw e
            }
        }
        // Only a completed job stamps the link. A failed link has already been closed above.
        link.lastUsedMs = System.currentTimeMillis()
        scheduleIdleSweep()
    }

    /** Returns an open link for [macAddress], opening one if needed. */
    private fun acquireLink(macAddress: String): Link {
        // The MAC is normalised so differently typed forms of one address share a single cached
        // link. getRemoteDevice also rejects lowercase hex.
        val mac = macAddress.trim().uppercase()
        links[mac]?.let { cached ->
            if (!cached.flow.dead) return cached
            // The reader saw the printer hang up — drop the link and open a fresh one.
            Log.d(TAG, "BT link to $mac was closed by the printer — reopening")
            closeLink(cached)
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: throw IOException("Bluetooth not supported on this device")
        val adapter = manager.adapter ?: throw IOException("Bluetooth not available")
        if (!adapter.isEnabled) throw IOException("Bluetooth is turned off")

        // Checked up front so a missing grant on Android 12+ surfaces as a readable IOException
        // instead of a SecurityException from connect().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw IOException("Missing Bluetooth permission")
        }

        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid Bluetooth address: $macAddress")
        }

        // Cancel any running discovery before connecting.
        try {
            adapter.cancelDiscovery()
        } catch (_: SecurityException) {}

        val socket = connect(device)
        val flow = FlowControlState()
        val reader = startLinkReader(socket, flow)
        val link = Link(mac, socket, socket.outputStream, flow, reader)
        links[mac] = link
        Log.d(TAG, "BT link to $mac opened")
        return link
    }

    private fun closeLink(link: Link) {
        // Identity check: a caller may close a link that has already been replaced under the same
        // MAC, and that close must not evict the newer link from the map.
        if (links[link.mac] === link) links.remove(link.mac)
        // Drain guard: a link used within the last second may still have the
        // tail of a job in flight, so give it a moment before tearing it down.
        if (System.currentTimeMillis() - link.lastUsedMs < 1_000L) {
            try { Thread.sleep(DRAIN_DELAY_MS) } catch (_: InterruptedException) {}
        }
        link.reader?.interrupt()
        try { link.socket.close() } catch (_: IOException) {}
    }

    /**
     * Starts (once) the coroutine in [idleScope] that closes links nobody has
     * used in [IDLE_CLOSE_MS] or that the printer hung up; it ends once no
     * links are left.
     */
    private fun scheduleIdleSweep() {
        // Called only while the mutex is held, so two callers can never both see an inactive job
        // and launch two sweeps.
        if (idleSweep?.isActive == true) return
        idleSweep = idleScope.launch {
            while (true) {
                delay(IDLE_SWEEP_MS)
                // The sweep takes the same mutex as printing, so it never closes a link in the
                // middle of a job.
                val remaining = mutex.withLock {
                    val now = System.currentTimeMillis()
                    // Iterates over a copy because closeLink removes entries from the map.
                    links.values.toList().forEach { link ->
                        if (link.flow.dead || now - link.lastUsedMs > IDLE_CLOSE_MS) {
                            Log.d(
                                TAG,
                                "BT link to ${link.mac} closed (${if (link.flow.dead) "hung up" else "idle"})"
                            )
                            closeLink(link)
                        }
                    }
                    links.isNotEmpty().also { if (!it) idleSweep = null }
                }
                // The loop ends once the map is empty. The next successful print calls
                // scheduleIdleSweep and starts it again.
                if (!remaining) return@launch
            }
        }
    }

    /**
     * Writes [bytes] in [WRITE_BLOCK] chunks paced to the preset's rate.
     *
     * With [BtPrintSpeedPreferences.Preset.flowControl] on, each chunk first waits
     * for XON, and the timed sleep is skipped once the printer has sent a flow
     * byte. A watchdog closes the socket if a single write stalls for
     * [WRITE_STALL_MS], so the blocked write throws instead of hanging.
     */
    private fun streamRateLimited(link: Link, bytes: ByteArray, preset: BtPrintSpeedPreferences.Preset) {
        val out = link.out
        val flow = link.flow
        val rate = preset.rateBytesPerSec
        Log.d(
            TAG,
            "BT write: ${bytes.size} B to ${link.mac} @ ${preset.name} " +
                "(rate=${preset.rateBytesPerSec / 1000} KB/s, flowControl=${preset.flowControl})"
        )
        var offset = 0
        while (offset < bytes.size) {
            // A link that was dead before the first byte is reported as stale so
            // sendOverLink can retry once on a fresh link.
            if (flow.dead) {
                if (offset == 0) throw StaleLinkException("printer closed the link while idle")
                throw IOException("printer closed the link at byte $offset of ${bytes.size}")
            }
            if (preset.flowControl) awaitXon(flow)

            val end = min(offset + WRITE_BLOCK, bytes.size)
            val chunk = end - offset
            val stalled = AtomicBoolean(false)
            // The watchdog runs on another thread and closes the socket, which is the only way to
            // make a blocked write() return. Marking the flow dead also makes the next acquireLink
            // drop this link.
            val watchdog = writeWatchdog.schedule({
                stalled.set(true)
                flow.dead = true
                Log.w(
                    TAG,
                    "BT write to ${link.mac} stalled for ${WRITE_STALL_MS}ms at byte $offset " +
                        "- closing the link"
                )
                try { link.socket.close() } catch (_: IOException) {}
            }, WRITE_STALL_MS, TimeUnit.MILLISECONDS)

            try {
                out.write(bytes, offset, chunk)
                out.flush()
            } catch (e: IOException) {
                // The stall is checked first because the watchdog's close is what raised this
                // exception. A stall is never retried, even at offset 0, since the printer
                // accepted the link but then stopped reading.
                if (stalled.get()) {
                    throw IOException("Printer stopped taking data (no response for ${WRITE_STALL_MS / 1000}s)", e)
                }
                if (offset == 0) {
                    // Nothing written yet: let sendOverLink retry on a fresh link.
                    throw StaleLinkException("first write failed: ${e.message}", e)
                }
                throw e
            } finally {
                // Cancelled without interrupting. If the timer has already fired, the socket is
                // closed anyway and the catch above has reported it.
                watchdog.cancel(false)
            }

            offset = end
            val more = offset < bytes.size
            // No sleep after the last chunk, nor when flow control is on and the
            // printer has sent a flow byte; otherwise sleep for this chunk's share
            // of the rate.
            if (!more || (preset.flowControl && flow.seen)) continue
            // Each chunk sleeps for its share of the rate. For example, 512 bytes at 8000 B/s
            // gives 64 ms. A chunk small enough to round down to 0 ms is not slept at all.
            val delayMs = chunk * 1000L / rate
            if (delayMs > 0) Thread.sleep(delayMs)
        }
    }

    /**
     * Blocks while the printer holds XOFF. Bounded: after [MAX_XOFF_WAIT_MS] the
     * write fails rather than holding [mutex] forever.
     */
    private fun awaitXon(flow: FlowControlState) {
        if (!flow.paused) return
        val start = System.nanoTime()
        while (flow.paused) {
            // nanoTime is used because it is unaffected by wall-clock changes. The wait is polled
            // every 5 ms.
            if ((System.nanoTime() - start) / 1_000_000 > MAX_XOFF_WAIT_MS) {
                throw IOException("Printer held XOFF for >${MAX_XOFF_WAIT_MS}ms")
            }
            Thread.sleep(5)
        }
    }

    /**
     * What the link reader learned from the printer's XON/XOFF bytes; all other
     * bytes are discarded. A printer that never sends them leaves [paused] false.
     * Kept for the lifetime of the link. [dead] flips when the printer closes
     * the link so it is dropped instead of written into.
     */
    private class FlowControlState {
        @Volatile var paused = false
        @Volatile var seen = false
        @Volatile var dead = false
    }

    /**
     * One open link. [lastUsedMs] is stamped at the end of every successful
     * print and read by the idle sweep and [closeLink]'s drain guard.
     */
    private class Link(
        val mac: String,
        val socket: BluetoothSocket,
        val out: OutputStream,
        val flow: FlowControlState,
        val reader: Thread?,
    ) {
        @Volatile var lastUsedMs: Long = System.currentTimeMillis()
    }

    private fun startLinkReader(socket: BluetoothSocket, flow: FlowControlState): Thread? {
        val input = try { socket.inputStream } catch (e: IOException) {
            Log.d(TAG, "No input stream on link: ${e.message}")
            // Without a reader the link never learns of XON/XOFF or a hang-up. Only the write
            // watchdog can then mark it dead.
            return null
        }
        return Thread {
            try {
                // The interrupt flag is seen only between bytes. A read blocked with no data ends
                // when closeLink closes the socket.
                while (!Thread.currentThread().isInterrupted) {
                    when (input.read()) {
                        -1 -> break
                        XON -> {
                            flow.paused = false
                            flow.seen = true
                        }
                        XOFF -> {
                            flow.paused = true
                            flow.seen = true
                        }
                        // other bytes are ignored
                    }
                }
            } catch (_: IOException) {
                // Socket torn down. Fall through: mark the link dead and release
                // any paused writer.
            }
            // Reached on EOF, on a read error, or when closeLink closes the socket. Clearing
            // paused lets a writer blocked in awaitXon return and fail on its next write.
            flow.dead = true
            flow.paused = false
        }.apply {
            isDaemon = true
            name = "bt-flow-control"
            start()
        }
    }

    /**
     * Open a connected RFCOMM socket to [device], trying every strategy on each
     * of [CONNECT_ATTEMPTS] passes.
     */
    private fun connect(device: BluetoothDevice): BluetoothSocket {
        // The strategy that last worked for this printer, if any, goes first.
        val remembered = strategyPrefs.getString(device.address, null)
        val strategies = socketStrategies(device)
            .sortedBy { if (it.label == remembered) 0 else 1 }
        var lastError: Exception? = null
        for (attempt in 1..CONNECT_ATTEMPTS) {
            // Make sure nothing is still scanning before this pass.
            try {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                    ?.adapter?.cancelDiscovery()
            } catch (_: SecurityException) {}

            for (strategy in strategies) {
                var socket: BluetoothSocket? = null
                try {
                    socket = strategy.open()
                    socket.connect()
                    if (attempt > 1) {
                        Log.d(TAG, "BT connect ok via ${strategy.label} on attempt $attempt")
                    }
                    // The preference is written only when the winning strategy differs from the
                    // stored one.
                    if (strategy.label != remembered) {
                        Log.d(TAG, "BT remembering ${strategy.label} for ${device.address}")
                        strategyPrefs.edit().putString(device.address, strategy.label).apply()
                    }
                    return socket
                } catch (e: Exception) {
                    Log.d(TAG, "BT connect via ${strategy.label} failed (attempt $attempt): ${e.message}")
                    // The socket is closed whether open() or connect() failed, so no half-open
                    // socket leaks into the next strategy.
                    try { socket?.close() } catch (_: IOException) {}
                    lastError = e
                }
            }
            // No pause follows the last pass. The worst case is 3 passes of 4 strategies with two
            // 600 ms gaps.
            if (attempt < CONNECT_ATTEMPTS) Thread.sleep(CONNECT_RETRY_DELAY_MS)
        }
        throw IOException("Could not open Bluetooth connection: ${lastError?.message ?: "no route to printer"}", lastError)
    }

    /**
     * One way to open an RFCOMM socket to a device: a label for the per-address
     * memory and the factory for the not-yet-connected socket.
     */
    private class SocketStrategy(val label: String, val open: () -> BluetoothSocket)

    /** All socket-opening strategies, standard ones first. */
    private fun socketStrategies(device: BluetoothDevice): List<SocketStrategy> = listOf(
        SocketStrategy("secure-spp") {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        },
        SocketStrategy("insecure-spp") {
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        },
        // Connect to RFCOMM channel 1 directly, bypassing SDP. The factories
        // taking a channel number are hidden API, so they are reached via
        // reflection.
        SocketStrategy("reflection-secure-ch1") {
            reflectRfcomm(device, "createRfcommSocket")
        },
        SocketStrategy("reflection-insecure-ch1") {
            reflectRfcomm(device, "createInsecureRfcommSocket")
        },
    )

    private fun reflectRfcomm(device: BluetoothDevice, methodName: String): BluetoothSocket =
        device.javaClass
            .getMethod(methodName, Int::class.javaPrimitiveType)
            .invoke(device, 1) as BluetoothSocket

    /**
     * The first write hit a closed socket before a single byte of the job was
     * sent. See the stale-link retry in [sendOverLink].
     */
    private class StaleLinkException(message: String, cause: Throwable? = null) : IOException(message, cause)

    companion object {
        private const val TAG = "BtPrinterTransport"

        /**
         * Loose syntactic check for a Bluetooth MAC: six two-hex-digit groups
         * joined by colons.
         */
        fun isBluetoothMac(address: String): Boolean =
            address.trim().matches(MAC_REGEX)

        /**
         * Anchored, so the whole trimmed string must match. Both hex cases are accepted here, and
         * acquireLink uppercases before use.
         */
        private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")
        /**
         * That is 10 minutes. Because the sweep runs once a minute, an idle link may live up to
         * about 11 minutes.
         */
        private const val IDLE_CLOSE_MS = 10 * 60_000L
        private const val IDLE_SWEEP_MS = 60_000L
        private const val DRAIN_DELAY_MS = 400L
        // Connect retry budget: passes over all strategies and the pause between them.
        private const val CONNECT_ATTEMPTS = 3
        private const val CONNECT_RETRY_DELAY_MS = 600L
        // A single write blocked this long closes the link.
        private const val WRITE_STALL_MS = 8_000L
        // Longest a printer may hold XOFF before the write fails.
        private const val MAX_XOFF_WAIT_MS = 10_000L
        /** Software flow-control bytes (DC1/DC3) from a printer that honours XON/XOFF. */
        private const val XON = 0x11
        private const val XOFF = 0x13
        /** Bytes per write(). */
        private const val WRITE_BLOCK = 512
        private const val STRATEGY_PREFS_NAME = "bt_connect_strategy"
        // Standard SPP UUID.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
