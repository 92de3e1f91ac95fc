package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PollHintDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Paces background refresh. Responses may carry a `poll` envelope with a
 * suggested next interval and whether the store is open right now; [record]
 * remembers the newest hint.
 *
 * While [liveUpdatesConnected] is true and the live socket covers the caller,
 * polling backs off to a slower heartbeat.
 */
@Singleton
class PollScheduler @Inject constructor() {
    companion object {
        /** Baseline cadence that server suggestions are scaled against. */
        const val BASE_INTERVAL_MS = 15_000L
        /** Upper bound for any interval. */
        const val MAX_INTERVAL_MS = 300_000L
        /** Lower bound for any interval. */
        const val MIN_INTERVAL_MS = 3_000L
        /** Backoff while live updates are connected. */
        const val LIVE_UPDATES_MULTIPLIER = 4.0
        /** A stored hint older than this is stale and ignored. */
        const val HINT_TTL_MS = 600_000L
        /**
         * 600_000 ms is 6e11 ns, well within Long range.
         */
        private const val HINT_TTL_NANOS = HINT_TTL_MS * 1_000_000

        /** Backoff while the store is known to be closed and no hint is available. */
        const val CLOSED_MULTIPLIER = 4.0

        /** Ceiling while the device is kept online for an open store without live backoff. */
        const val KEEP_ALIVE_CEILING_MS = 45_000L
    }

    @Volatile private var hint: PollHintDto? = null
    @Volatile private var hintAtNanos: Long = 0L

    // Fallback store-open signal for responses without a poll envelope.
    @Volatile private var storeOpenLocally: Boolean? = null

    @Volatile private var liveUpdatesConnected: Boolean = false

    private val baseline = BASE_INTERVAL_MS

    // Bumping this wakes a sleeping poll loop.
    private val wakeups = MutableStateFlow(0L)

    /** Store a response's scheduling hint, if it has one. */
    fun record(response: ApiResponse<*>) {
        // A response without an envelope leaves the old hint and its age as they are, so that hint
        // still expires on schedule.
        val incoming = response.poll ?: return
        hint = incoming
        hintAtNanos = System.nanoTime()
        // A hint with no storeOpen value does not clear the local fallback.
        incoming.storeOpen?.let { storeOpenLocally = it }
    }

    /** Local fallback write path for the store-open state. */
    fun recordStoreOpen(open: Boolean) {
        storeOpenLocally = open
    }

    /** Reflects the live updates connection state. */
    fun recordLiveUpdatesConnected(connected: Boolean) {
        liveUpdatesConnected = connected
    }

    /** Wake the poll loop now. */
    fun nudge() = wakeups.update { it + 1 }

    /** Store-open verdict from a fresh hint, else the local fallback, else open. */
    fun isStoreOpen(): Boolean =
        liveHint()?.storeOpen ?: storeOpenLocally ?: true

    /** Sleep until the next poll is due, waking early on nudge.
     *  Returns either way; the caller just loops. */
    suspend fun awaitNextPoll(
        baseIntervalMs: Long = BASE_INTERVAL_MS,
        keepDeviceOnline: Boolean = false,
        forceBaseInterval: Boolean = false,
        liveSocketCovers: Boolean = true,
    ) {
        val delayMs = nextDelayMs(
            baseIntervalMs = baseIntervalMs,
            keepDeviceOnline = keepDeviceOnline,
            forceBaseInterval = forceBaseInterval,
            liveSocketCovers = liveSocketCovers,
        )
        // The counter is snapshotted before waiting. Any nudge after this read ends the wait
        // early; earlier nudges do not.
        val seen = wakeups.value
        // A timeout and a nudge both return normally. The null result is ignored.
        withTimeoutOrNull(delayMs) {
            wakeups.first { it != seen }
        }
    }

    /** The interval the loop would sleep for right now, before any nudge. */
    fun nextDelayMs(
        baseIntervalMs: Long,
        keepDeviceOnline: Boolean = false,
        forceBaseInterval: Boolean = false,
        liveSocketCovers: Boolean = true,
    ): Long {
        // Live backoff is 0.0 when it does not apply, so maxOf below falls through to
        // serverSuggested.
        val liveBackoff = if (liveUpdatesConnected && liveSocketCovers) {
            baseIntervalMs * LIVE_UPDATES_MULTIPLIER
        } else {
            0.0
        }
        val fast = liveHint()?.nextPollMs
        val serverSuggested =
            if (forceBaseInterval) {
                baseIntervalMs.toDouble()
            } else if (fast != null) {
                (fast.coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS) * baseIntervalMs.toDouble() / baseline.toDouble())
            } else if (storeOpenLocally == false) {
                // This applies only when there is no fresh hint and no forced base. A hint
                // overrides the closed backoff.
                baseIntervalMs.toDouble() * CLOSED_MULTIPLIER
            } else {
                baseIntervalMs.toDouble()
            }
        // For example, with a 15_000 base and live updates connected, liveBackoff is 60_000.
        // Against a 10_000 hint, 60_000 wins.
        val chosen = maxOf(liveBackoff, serverSuggested)
        // For example, with keep-online set, the store open and no live backoff, a 120_000
        // suggestion is capped to 45_000.
        val ceiling = if (keepDeviceOnline && isStoreOpen() && liveBackoff == 0.0) KEEP_ALIVE_CEILING_MS else MAX_INTERVAL_MS
        // toLong truncates the fraction. The clamp keeps the result at 3_000 ms or more.
        return chosen
            .toLong()
            .coerceIn(MIN_INTERVAL_MS, ceiling)
    }

    private fun liveHint(): PollHintDto? {
        val current = hint ?: return null
        // nanoTime is monotonic, so wall-clock changes never expire or revive a hint. Comparing
        // the difference stays correct across wraparound.
        if (System.nanoTime() - hintAtNanos > HINT_TTL_NANOS) return null
        return current
    }
}
