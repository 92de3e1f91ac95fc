package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.mutableStateOf
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the new-order takeover's accept rests on: the auto-accept countdown and what Accept sends.
 * Robolectric, because Compose state touches android.os classes a plain JVM cannot initialise.
 */
@RunWith(RobolectricTestRunner::class)
class TakeoverRulesTest {

    private val order = OrderDto(id = "o1", orderType = "delivery")

    @Test
    fun autoAcceptCountsDownFromTheTimeoutAndIsOffAtZero() {
        assertNull(autoAcceptSecondsLeft(0, 0))
        assertNull(autoAcceptSecondsLeft(-5, 3))
        assertEquals(30, autoAcceptSecondsLeft(30, 0))
        assertEquals(1, autoAcceptSecondsLeft(30, 29))
        // Run out: 0 means accept now, however late the tick.
        assertEquals(0, autoAcceptSecondsLeft(30, 30))
        assertEquals(0, autoAcceptSecondsLeft(30, 45))
    }

    @Test
    fun acceptSendsThePickedMinutesOnceAndRoutesCourierDeliveries() = runTest {
        val sent = mutableListOf<String>()
        val accepting = mutableStateOf(false)
        val minutes = mutableStateOf(0)
        val courier = mutableStateOf(false)
        var stopped = 0
        fun tap(scheduled: Boolean) = newOrderAcceptAction(
            scheduled, { stopped++ }, this, accepting, minutes, true,
            { id, m -> sent += "courier $id $m" }, order, { id, m -> sent += "accept $id $m" }, courier,
        )
        // An immediate order is never accepted with 0 minutes; a second tap is ignored.
        tap(false); tap(false); advanceUntilIdle()
        assertEquals(listOf("accept o1 1"), sent)
        assertEquals(1, stopped)
        // A scheduled order may go with 0; with the courier switch on, the courier path takes it.
        accepting.value = false; courier.value = true
        tap(true); advanceUntilIdle()
        assertEquals("courier o1 0", sent.last())
    }
}
