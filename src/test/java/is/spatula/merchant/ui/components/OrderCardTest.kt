/*
 * Checks OrderCard under Robolectric in two ways. For each status, order type, courier and
 * marketplace case, it checks which next status the call-to-action sends through onStatusChange,
 * or that no call-to-action is shown. It also checks which label the timer shows for the order's
 * clock fields. Every order starts from order() and is changed with copy(), and all its times are
 * ISO strings set relative to one now. The last two tests call getStatusAction directly to find
 * where its colour turns from primary to statusLate.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.statusLate
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The card's CTA moves an order to its next status, and its timer reads the order's clock. */
@RunWith(RobolectricTestRunner::class)
class OrderCardTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * One instant serves both the fixture times and the getStatusAction calls, so offsets such as
     * ago(19) and ago(21) stay on fixed sides of the twenty-minute line and don't drift with the
     * clock.
     */
    private val now = Instant.now()

    /**
     * Instant.toString gives ISO-8601 in UTC, the string form OrderDto's time fields hold; ago(2)
     * is now minus 120 seconds.
     */
    private fun ago(minutes: Long) = now.minus(Duration.ofMinutes(minutes)).toString()

    private fun ahead(minutes: Long) = now.plus(Duration.ofMinutes(minutes)).toString()

    /**
     * createdAt and updatedAt both sit two minutes back, far under the twenty minutes the lateness
     * tests use, so an order only turns late when a test moves those fields.
     */
    private fun order(status: String, orderType: String = "pickup", source: String? = null) = OrderDto(
        id = "o-1",
        orderNumber = 42,
        status = status,
        orderType = orderType,
        customerName = "Ada Lovelace",
        source = source,
        createdAt = ago(2),
        updatedAt = ago(2),
    )

    /** Shows the card and returns the statuses its CTA sent. */
    private fun show(order: OrderDto): MutableList<Pair<String, String>> {
        // Taps fill this list after setContent has returned, so callers read it inside runOnIdle.
        val sent = mutableListOf<Pair<String, String>>()
        rule.setContent {
            OrderCard(order = order, onCardClick = {}, onStatusChange = { id, next -> sent += id to next })
        }
        return sent
    }

    /** Taps the CTA, which shows its long or its short label depending on the room it has. */
    private fun assertCtaSends(order: OrderDto, long: String, short: String, next: String) {
        val sent = show(order)
        // Either label may be on screen, so the matcher takes both. onNode needs exactly one node
        // to match, or performClick fails.
        rule.onNode(hasText(long) or hasText(short)).performClick()
        rule.runOnIdle { assertEquals(listOf("o-1" to next), sent) }
    }

    private fun assertNoCta(order: OrderDto) {
        show(order)
        // These are the long and short labels of every call-to-action, so a button shown in its
        // short form still fails the check.
        val labels = listOf(
            "Accept order", "Accept", "Start preparing", "Start", "Mark ready", "Ready",
            "Out for delivery", "Send out", "Complete order", "Done",
        )
        labels.forEach { rule.onNode(hasText(it)).assertDoesNotExist() }
    }

    @Test
    fun showsTheCustomerName() {
        show(order("confirmed"))
        rule.onNodeWithText("Ada Lovelace").assertExists()
    }

    @Test
    fun pendingIsAccepted() = assertCtaSends(order("pending"), "Accept order", "Accept", "confirmed")

    @Test
    fun confirmedStartsPreparing() = assertCtaSends(order("confirmed"), "Start preparing", "Start", "preparing")

    /**
     * A courier-controlled order that is confirmed skips preparing: its call-to-action sends ready
     * at once.
     */
    @Test
    fun courierConfirmedSkipsToReady() =
        assertCtaSends(order("confirmed").copy(courierControlled = true), "Mark ready", "Ready", "ready")

    @Test
    fun preparingIsMarkedReady() = assertCtaSends(order("preparing"), "Mark ready", "Ready", "ready")

    @Test
    fun readyPickupCompletes() = assertCtaSends(order("ready"), "Complete order", "Done", "completed")

    @Test
    fun readyDeliveryGoesOut() =
        assertCtaSends(order("ready", orderType = "delivery"), "Out for delivery", "Send out", "delivering")

    @Test
    fun deliveringCompletes() =
        assertCtaSends(order("delivering", orderType = "delivery"), "Complete order", "Done", "completed")

    /**
     * A courier-controlled delivery that is ready has no call-to-action, unlike the plain delivery
     * in readyDeliveryGoesOut, which goes out.
     */
    @Test
    fun courierReadyHasNoCta() = assertNoCta(order("ready", orderType = "delivery").copy(courierControlled = true))

    @Test
    fun marketplacePendingIsAccepted() =
        assertCtaSends(order("pending", source = "uber_eats"), "Accept order", "Accept", "confirmed")

    /**
     * A confirmed marketplace order shows no call-to-action unless marketplaceCanMarkReady is set,
     * as the next test does.
     */
    @Test
    fun marketplaceConfirmedWaitsForThePlatform() = assertNoCta(order("confirmed", source = "doordash"))

    @Test
    fun marketplaceConfirmedMarksReadyWhenAllowed() = assertCtaSends(
        order("confirmed", source = "doordash").copy(marketplaceCanMarkReady = true),
        "Mark ready",
        "Ready",
        "ready",
    )

    @Test
    fun completedHasNoCta() = assertNoCta(order("completed"))

    @Test
    fun cancelledHasNoCta() = assertNoCta(order("cancelled"))

    @Test
    fun kitchenEtaCountsDown() {
        show(order("preparing").copy(estimatedReadyAt = ahead(5)))
        rule.onNodeWithText("READY IN").assertExists()
    }

    @Test
    fun kitchenEtaPassedReadsLate() {
        show(order("preparing").copy(estimatedReadyAt = ago(5)))
        rule.onNodeWithText("LATE BY").assertExists()
    }

    @Test
    fun newOrderCountsUpFromPlacement() {
        show(order("pending"))
        rule.onNodeWithText("NEW FOR").assertExists()
    }

    @Test
    fun marketplaceOrderCountsDownToItsAcceptDeadline() {
        show(order("pending", source = "ubereats").copy(expiresAt = ahead(3)))
        rule.onNodeWithText("ACCEPT IN").assertExists()
    }

    /**
     * 190 minutes ahead reads as 3h: whole hours only, with the 10 spare minutes dropped.
     */
    @Test
    fun scheduledOrderReadsWholeHoursUntilDue() {
        show(order("pending").copy(scheduledFor = now.plus(Duration.ofMinutes(190)).toString()))
        rule.onNodeWithText("DUE IN").assertExists()
        rule.onNodeWithText("3h").assertExists()
    }

    /**
     * 125 minutes since placement shows 2h, with the 5 spare minutes dropped.
     */
    @Test
    fun longWaitShowsHours() {
        show(order("confirmed").copy(createdAt = ago(125)))
        rule.onNodeWithText("SINCE ORDER").assertExists()
        rule.onNodeWithText("2h").assertExists()
    }

    @Test
    fun readyPickupCountsFromHandoff() {
        show(order("ready"))
        rule.onNodeWithText("READY FOR").assertExists()
    }

    @Test
    fun deliveryPastItsPromiseReadsLate() {
        show(order("delivering", orderType = "delivery").copy(promisedDeliveryAt = ago(4)))
        rule.onNodeWithText("LATE BY").assertExists()
    }

    /**
     * A completed order keeps its card, since the name still shows, but none of the timer labels
     * appear.
     */
    @Test
    fun finishedOrderHasNoTimer() {
        show(order("completed"))
        rule.onNodeWithText("Ada Lovelace").assertExists()
        listOf("NEW FOR", "SINCE ORDER", "READY FOR", "LATE BY").forEach {
            rule.onNodeWithText(it).assertDoesNotExist()
        }
    }

    /**
     * 19 minutes keeps the primary colour and 21 minutes turns it statusLate. This places the line
     * at twenty minutes without testing exactly 20.
     */
    @Test
    fun kitchenOrderIsLateAfterTwentyIdleMinutes() {
        val fresh = order("preparing").copy(createdAt = ago(19))
        val stale = order("preparing").copy(createdAt = ago(21))
        assertEquals(primary, getStatusAction(fresh, now)!!.color)
        assertEquals(statusLate, getStatusAction(stale, now)!!.color)
    }

    /**
     * Only updatedAt moves back to 21 minutes while createdAt stays at 2, so the late colour here
     * comes from idle time. A completed order gets no action at all, so the second call returns
     * null.
     */
    @Test
    fun readyPickupIsLateOnlyByIdleTime() {
        val ready = order("ready").copy(updatedAt = ago(21))
        assertEquals(statusLate, getStatusAction(ready, now)!!.color)
        assertNull(getStatusAction(order("completed"), now))
    }
}
