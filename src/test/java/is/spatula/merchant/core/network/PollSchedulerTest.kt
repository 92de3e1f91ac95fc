/*
 * Checks how PollScheduler picks the next poll delay. record() keeps the server's poll hint,
 * recordStoreOpen and recordLiveUpdatesConnected set back-off state, and nextDelayMs combines
 * these with the interval the caller passes and its override flags.
 */
package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PollHintDto
import org.junit.Assert.assertEquals
import org.junit.Test

class PollSchedulerTest {

    private val base = PollScheduler.BASE_INTERVAL_MS

    @Test
    fun serverHintsScaleAndAreClamped() {
        val scheduler = PollScheduler()
        // With no hint recorded, the caller's interval comes back unchanged.
        assertEquals(base, scheduler.nextDelayMs(base))
        scheduler.record(ApiResponse<Unit>(success = true, poll = PollHintDto(nextPollMs = 5_000)))
        assertEquals(5_000L, scheduler.nextDelayMs(base))
        // The hint scales with the caller's interval: passing twice the base doubles the 5000 ms
        // hint to 10000.
        assertEquals(10_000L, scheduler.nextDelayMs(base * 2))
        scheduler.record(ApiResponse<Unit>(success = true, poll = PollHintDto(nextPollMs = 1)))
        // A 1 ms hint is raised to MIN_INTERVAL_MS, and forceBaseInterval ignores the hint
        // altogether.
        assertEquals(PollScheduler.MIN_INTERVAL_MS, scheduler.nextDelayMs(base))
        assertEquals(base, scheduler.nextDelayMs(base, forceBaseInterval = true))
    }

    @Test
    fun closedStoresAndLiveUpdatesBackOffButKeepOnlineCaps() {
        val scheduler = PollScheduler()
        scheduler.recordStoreOpen(false)
        assertEquals((base * PollScheduler.CLOSED_MULTIPLIER).toLong(), scheduler.nextDelayMs(base))

        scheduler.recordStoreOpen(true)
        scheduler.recordLiveUpdatesConnected(true)
        assertEquals((base * PollScheduler.LIVE_UPDATES_MULTIPLIER).toLong(), scheduler.nextDelayMs(base))
        // Passing liveSocketCovers = false drops the live-updates back-off even while connected.
        assertEquals(base, scheduler.nextDelayMs(base, liveSocketCovers = false))

        scheduler.recordLiveUpdatesConnected(false)
        scheduler.record(ApiResponse<Unit>(success = true, poll = PollHintDto(nextPollMs = 120_000)))
        // keepDeviceOnline caps the 120000 ms hint at KEEP_ALIVE_CEILING_MS; without that flag the
        // full hint is used.
        assertEquals(PollScheduler.KEEP_ALIVE_CEILING_MS, scheduler.nextDelayMs(base, keepDeviceOnline = true))
        assertEquals(120_000L, scheduler.nextDelayMs(base))
    }
}
