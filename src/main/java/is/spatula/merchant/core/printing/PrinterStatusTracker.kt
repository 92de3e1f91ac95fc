package `is`.spatula.merchant.core.printing

import android.os.SystemClock
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks which receipt printers are down and which last printed successfully. A failed
 * attempt is recorded once as a [Trouble]; a later successful attempt clears it.
 *
 * Also the client-side waiting list: while a printer is down, orders that couldn't be
 * printed are parked per printer and handed back by [takeWaiting] once it recovers.
 */
@Singleton
class PrinterStatusTracker @Inject constructor() {

    /** Why the printer is down, so the UI can point at the exact thing to fix. */
    enum class Cause { BLUETOOTH_PERMISSION, BLUETOOTH_OFF, BLUETOOTH_NOT_PAIRED }

    /** An order parked on a down printer, plus when it was added. */
    data class Waiting(val printer: PrinterDto, val order: OrderDto, val atMs: Long)

    /** A down printer: where, how long, why, and the orders waiting on it. */
    data class Trouble(
        val printer: PrinterDto,
        val printerId: String,
        val printerName: String,
        val sinceMs: Long,
        val waiting: List<Waiting> = emptyList(),
        val cause: Cause? = null,
    )

    /** A printer announced as reconnected. */
    data class Reconnected(val printerId: String, val printerName: String)

    private val _down = MutableStateFlow<Map<String, Trouble>>(emptyMap())
    val down: StateFlow<Map<String, Trouble>> = _down.asStateFlow()

    /** Printers whose last attempt succeeded. */
    private val _printing = MutableStateFlow<Set<String>>(emptySet())
    val printing: StateFlow<Set<String>> = _printing.asStateFlow()

    /** Emitted only on a genuine up→down transition (not per failed attempt). */
    private val _wentDown = MutableSharedFlow<Trouble>(extraBufferCapacity = 4)
    val wentDown: SharedFlow<Trouble> = _wentDown.asSharedFlow()

    /** Emitted when a down printer recovers, carrying its id. */
    private val _cameBack = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val cameBack: SharedFlow<String> = _cameBack.asSharedFlow()

    /** Emitted whenever a printer is announced as reconnected via [announceReconnected]. */
    private val _reconnected = MutableSharedFlow<Reconnected>(extraBufferCapacity = 4)
    val reconnected: SharedFlow<Reconnected> = _reconnected.asSharedFlow()

    /** When each printer last PRINTED SUCCESSFULLY, in elapsed-realtime ms (monotonic, so
     *  wall-clock jumps can't change it). */
    private val lastUpAt = ConcurrentHashMap<String, Long>()

    /** Monotonic timestamp of the last successful probe for [printerId], or null if it has
     *  never printed successfully this process. */
    fun lastUpAtMs(printerId: String): Long? = lastUpAt[printerId]

    /** Parked client-side per printer id, promoted into [down] on failure. */
    private val pending = mutableMapOf<String, MutableList<Waiting>>()

    /** Record a failed direct-print attempt. Emits only on the up→down edge. */
    @Synchronized
    fun markDown(printer: PrinterDto, cause: Cause? = null) {
        // A failure removes the printer from printing, so the two states stay mutually exclusive.
        if (printer.id in _printing.value) _printing.update { it - printer.id }
        val existing = _down.value[printer.id]
        if (existing != null) {
            // Already down — only replace the cause when a new, different one is given.
            if (cause != null && cause != existing.cause) {
                _down.update { it + (printer.id to existing.copy(cause = cause)) }
            }
            return
        }
        // sinceMs uses wall-clock time, unlike the monotonic lastUpAt.
        val t = Trouble(
            printer = printer,
            printerId = printer.id,
            printerName = printer.name,
            sinceMs = System.currentTimeMillis(),
            waiting = pending.remove(printer.id).orEmpty(),
            cause = cause,
        )
        _down.update { it + (printer.id to t) }
        // tryEmit never suspends under the lock; if 4 unread events already fill the buffer, this
        // one is dropped.
        _wentDown.tryEmit(t)
    }

    /** Record a successful direct-print attempt. On the up edge, the orders waiting on the
     *  printer are moved back to the pending list and [cameBack] is emitted. */
    @Synchronized
    fun markUp(printerId: String) {
        // Stamp regardless of up/down state: EVERY successful probe refreshes "last printed ok".
        lastUpAt[printerId] = SystemClock.elapsedRealtime()
        if (printerId !in _printing.value) _printing.update { it + printerId }
        // A printer that was never down only gets the timestamp and the printing flag; nothing is
        // emitted.
        if (printerId !in _down.value) return
        val prior = _down.value[printerId] ?: return
        if (prior.waiting.isNotEmpty()) {
            // Hands the orders back to pending so that takeWaiting still returns them after
            // recovery.
            pending[printerId] = prior.waiting.toMutableList()
        }
        _down.update { it - printerId }
        _cameBack.tryEmit(printerId)
    }

    /** Convenience: announce that a printer reconnected. */
    fun announceReconnected(printer: PrinterDto) {
        // Not synchronized because it reads and changes no tracker state.
        _reconnected.tryEmit(Reconnected(printer.id, printer.name))
    }

    /** Park [order] on the [printer] (wait-on-printer). Dedupes per printer+order. */
    @Synchronized
    fun addWaiting(printer: PrinterDto, order: OrderDto) {
        // Wall-clock time, compared against WAITING_TTL_MS in takeWaiting.
        val w = Waiting(printer, order, System.currentTimeMillis())
        val existing = _down.value[printer.id]
        if (existing != null) {
            // Dedupe compares order ids only; a repeat keeps its first timestamp.
            if (existing.waiting.none { it.order.id == order.id }) {
                _down.update { it + (printer.id to existing.copy(waiting = existing.waiting + w)) }
            }
        } else {
            val list = pending.getOrPut(printer.id) { mutableListOf() }
            if (list.none { it.order.id == order.id }) list.add(w)
        }
    }

    /** Drop [orderId] from wait lists (everywhere, or just [printerId] if given) + the down-state. */
    @Synchronized
    fun removeWaiting(orderId: String, printerId: String? = null) {
        pending.forEach { (pid, list) ->
            if (printerId == null || pid == printerId) list.removeAll { it.order.id == orderId }
        }
        // mapValues keeps every entry, so removing an order never marks a printer as up, even when
        // its list becomes empty.
        _down.update { map ->
            map.mapValues { (pid, t) ->
                if (printerId == null || pid == printerId) {
                    t.copy(waiting = t.waiting.filterNot { it.order.id == orderId })
                } else t
            }
        }
    }

    /** Refresh cached printer configs so parked entries use the updated config. */
    @Synchronized
    fun replacePrinter(updated: PrinterDto) {
        // Updates in place; a printer with nothing parked is untouched.
        pending[updated.id]?.replaceAll { it.copy(printer = updated) }
        _down.value[updated.id]?.let { t ->
            _down.update {
                it + (updated.id to t.copy(
                    printer = updated,
                    printerName = updated.name,
                    waiting = t.waiting.map { w -> w.copy(printer = updated) },
                ))
            }
        }
    }

    /** A printer's waiting orders (deduped, expired ones dropped), promoted [down] list first
     *  then the pending map. */
    @Synchronized
    fun takeWaiting(printerId: String): List<Waiting> {
        // Example: at now = 2,000,000 ms the cutoff is 200,000, so an entry parked at 150,000 is
        // dropped.
        val cutoff = System.currentTimeMillis() - WAITING_TTL_MS
        val orphaned = _down.value[printerId]?.waiting.orEmpty()
        val pend = pending.remove(printerId).orEmpty()
        // The printer stays in down with an emptied list, so takeWaiting drains the orders without
        // clearing the down state.
        _down.value[printerId]?.let { t -> _down.update { it + (printerId to t.copy(waiting = emptyList())) } }
        // Promoted entries come first, so distinctBy keeps the down-list copy over a pending
        // duplicate of the same order.
        return (orphaned + pend)
            .filter { it.atMs >= cutoff }
            .distinctBy { it.order.id }
    }

    companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
         */
        const val WAITING_TTL_MS = 30L * 60 * 1000

        /** Identify a client-side Bluetooth cause anywhere in the throwable's cause chain. */
        fun causeOf(error: Throwable?): Cause? {
            // The first throwable in the chain whose message matches decides; an "off" message
            // wins over a permission message in the same text.
            var e: Throwable? = error
            while (e != null) {
                val m = e.message.orEmpty()
                when {
                    "Bluetooth is turned off" in m -> return Cause.BLUETOOTH_OFF
                    "Missing Bluetooth permission" in m || "BLUETOOTH_CONNECT" in m ->
                        return Cause.BLUETOOTH_PERMISSION
                }
                e = e.cause
            }
            return null
        }

        /**
         * True when the error is a transport failure: either a client-side Bluetooth cause
         * (see [causeOf]) or an [IOException] anywhere in the cause chain.
         */
        fun isTransportFailure(error: Throwable?): Boolean {
            // A Bluetooth cause counts even when no IOException is in the chain.
            if (causeOf(error) != null) return true
            var e: Throwable? = error
            while (e != null) {
                if (e is IOException) return true
                e = e.cause
            }
            return false
        }
    }
}
