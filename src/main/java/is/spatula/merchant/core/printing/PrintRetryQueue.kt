package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import javax.inject.Inject
import javax.inject.Singleton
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Background retry loop for print jobs that previously failed.
 *
 *  - [enqueue] adds a `(printer, order)` pair to the queue and registers
 *    it as waiting with [PrinterStatusTracker].
 *  - When [PrinterStatusTracker.cameBack] reports a printer back, every
 *    waiting job for that printer is moved into the queue and a drain
 *    pass runs immediately.
 *  - Success on a later attempt removes the entry and emits
 *    [RetryEvent.Succeeded].
 *  - After [MAX_ATTEMPTS] failures the entry is dropped and a
 *    [RetryEvent.GaveUp] is emitted on [events].
 *  - Overlapping [enqueue] calls for the same `(order, printer)` reset the
 *    attempt count rather than accumulate.
 *
 * The queue lives only as long as the process.
 */
@Singleton
class PrintRetryQueue @Inject constructor(
    private val printer: EscPosPrinter,
    private val statusTracker: PrinterStatusTracker,
) {
    sealed class RetryEvent {
        data class GaveUp(val orderNumber: Int) : RetryEvent()
        data class Succeeded(val orderNumber: Int, val attempts: Int) : RetryEvent()
    }

    private data class Entry(
        val printer: PrinterDto,
        val order: OrderDto,
        var attempts: Int,
    )

    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the cameBack collector
     * or the worker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /** Held for the entire duration of a drain pass so passes run one
     * after another. Separate from `mutex` so queue edits from
     * `enqueue` / `replacePrinter` / `cancel` can still happen while
     * a pass is in progress. */
    private val drainLock = Mutex()
    private val queue = mutableListOf<Entry>()
    private var worker: Job? = null

    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    private val _events = MutableSharedFlow<RetryEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<RetryEvent> = _events.asSharedFlow()

    /**
     * Whenever [PrinterStatusTracker] reports a printer back, its
     * waiting jobs are moved into the retry queue.
     */
    init {
        scope.launch {
            statusTracker.cameBack.collect { printerId -> printWaiting(printerId) }
        }
    }

    /**
     * Pull every job the tracker is waiting on for [printerId] back into
     * the main retry queue, then start a drain pass right away instead
     * of waiting for the worker's next tick.
     */
    internal suspend fun printWaiting(printerId: String) {
        val waiting = statusTracker.takeWaiting(printerId)
        // Nothing was waiting, so no drain pass is launched.
        if (waiting.isEmpty()) return
        waiting.forEach { w ->
            // Re-enqueueing resets the attempt count of an already
            // queued entry.
            enqueue(w.printer, w.order)
        }
        // Fire-and-forget: launch a drain pass, don't block the
        // caller. `drainLock` serialises it with the worker's passes.
        scope.launch { drainPass() }
    }

    /**
     * Add a `(printer, order)` pair to the main retry queue. Resets the
     * attempt count if the same pair is already queued.
     */
    suspend fun enqueue(printer: PrinterDto, order: OrderDto) {
        // Register the job as waiting with the tracker as well.
        statusTracker.addWaiting(printer, order)
        mutex.withLock {
            val existing = queue.indexOfFirst {
                it.printer.id == printer.id && it.order.id == order.id
            }
            if (existing >= 0) {
                // Queue size is unchanged, so pendingCount needs no update.
                queue[existing].attempts = 0
            } else {
                queue.add(Entry(printer, order, attempts = 0))
                _pendingCount.value = queue.size
            }
            startWorkerIfIdle()
        }
    }

    /**
     * Replace the printer of every queued entry whose printer id matches
     * [updated] with [updated]. Entries belonging to other printers are
     * untouched; matching entries keep their attempt counter.
     */
    suspend fun replacePrinter(updated: PrinterDto) {
        mutex.withLock {
            for (i in queue.indices) {
                if (queue[i].printer.id == updated.id) {
                    // copy keeps the attempt count. A print already in flight still uses the old
                    // printer, but its result is applied to this entry through the id match.
                    queue[i] = queue[i].copy(printer = updated)
                }
            }
        }
    }

    /**
     * Drop any queued retries for [orderId] and remove the order's
     * waiting entries from the tracker.
     */
    suspend fun cancel(orderId: String) {
        mutex.withLock {
            val before = queue.size
            queue.removeAll { it.order.id == orderId }
            // Publish only when something was removed, so subscribers see no redundant value.
            if (queue.size != before) {
                _pendingCount.value = queue.size
            }
        }
        statusTracker.removeWaiting(orderId)
    }

    private fun startWorkerIfIdle() {
        // Keeps at most one worker loop running. A finished or cancelled worker is replaced.
        if (worker?.isActive == true) return
        worker = scope.launch {
            // Wait, drain, and stop once the queue is empty.
            while (true) {
                delay(RETRY_INTERVAL_MS)
                drainPass()
                // Checked after the pass, so the worker stops only once a pass leaves the queue
                // empty.
                if (mutex.withLock { queue.isEmpty().also { if (it) worker = null } }) return@launch
            }
        }
    }

    /**
     * Process one pass through the queue. Exposed (`internal`) so the
     * status-tracker-driven `printWaiting` path can kick a drain
     * without waiting for the worker's tick.
     *
     * 1. Snapshot the queue under the mutex, then iterate it outside,
     *    so print calls don't hold the queue lock.
     * 2. Re-check the entry still exists inside the lock after the
     *    print call returns, matching by `(printer.id, order.id)`;
     *    a parallel `replacePrinter` or `cancel` may have replaced or
     *    removed it.
     */
    internal suspend fun drainPass() {
        drainLock.withLock {
            val snapshot = mutex.withLock { queue.toList() }
            for (e in snapshot) {
                val result = printer.printReceipt(e.printer, e.order)
                mutex.withLock {
                    // Find the CURRENT queue entry for this
                    // (printer, order) pair; skip if it is gone.
                    val current = queue.find {
                        // Match by id, not by Entry equality, because replacePrinter or a reset
                        // may have replaced the object or changed its fields since the snapshot.
                        it.printer.id == e.printer.id && it.order.id == e.order.id
                    } ?: return@withLock

                    if (result.isSuccess) {
                        // Clear the tracker's waiting record too, so a later cameBack for this
                        // printer does not re-enqueue an order that has already printed.
                        statusTracker.removeWaiting(current.order.id, current.printer.id)
                        queue.remove(current)
                        _pendingCount.value = queue.size
                        // With no subscriber the event is not kept. If slow subscribers fill the 8
                        // extra buffer slots, tryEmit returns false and the event is lost instead
                        // of suspending under the mutex.
                        _events.tryEmit(
                            RetryEvent.Succeeded(
                                orderNumber = current.order.orderNumber,
                                attempts = current.attempts + 1,
                            ),
                        )
                    } else {
                        // This mutates the live list entry, so the count carries over to later
                        // passes; snapshot copies share the same Entry objects unless
                        // replacePrinter has swapped them.
                        current.attempts += 1
                        // With MAX_ATTEMPTS = 3, the third failure drops the entry. Extra passes
                        // from printWaiting can use up attempts sooner than the 30 s worker
                        // interval.
                        if (current.attempts >= MAX_ATTEMPTS) {
                            queue.remove(current)
                            _pendingCount.value = queue.size
                            _events.tryEmit(RetryEvent.GaveUp(current.order.orderNumber))
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Failed attempts after which a job is dropped from the queue. */
        const val MAX_ATTEMPTS = 3

        /** Delay before each drain pass of the worker. */
        private const val RETRY_INTERVAL_MS = 30_000L
    }
}
