/*
 * Checks the pure placement rules that send an order to a tab and to a section band, against a
 * cutoff 30 minutes from now. placed gathers every tab and every section that an order matches, so
 * the assertions prove exactly one tab and at most one band. Scheduled orders due after the cutoff
 * sit only on the scheduled tab.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which tab and section band an order lands in, around the scheduled-promote cutoff. */
class OrderTabRulesTest {

    private val now = Instant.now()
    private val cutoff = now.plus(Duration.ofMinutes(30))

    /**
     * The id repeats the status, and an order counts as scheduled whenever a time string is given,
     * even one that cannot be parsed.
     */
    private fun order(status: String, scheduledFor: String? = null) =
        OrderDto(id = status, status = status, isScheduled = scheduledFor != null, scheduledFor = scheduledFor)

    private fun placed(order: OrderDto): List<Any> =
        OrderTab.entries.filter { matchesTab(order, it, cutoff) } +
            OrderSection.entries.filter { matchesSection(order, it, cutoff) }

    @Test
    fun scheduledOrdersWaitOnScheduledUntilDueThenNeedAction() {
        val later = now.plus(Duration.ofHours(3)).toString()
        val due = now.plus(Duration.ofMinutes(10)).toString()
        // Three hours ahead lies beyond the cutoff, so the order gets the scheduled tab and no
        // section band. The type is given as Any so the one-element list equals placed's result.
        assertEquals(listOf<Any>(OrderTab.SCHEDULED), placed(order("confirmed", later)))
        // Ten minutes ahead is before the cutoff, so a confirmed order counts as due and needs
        // action, like a pending one.
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.NEEDS_ACTION), placed(order("confirmed", due)))
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.NEEDS_ACTION), placed(order("pending", due)))
        // Once started, a scheduled order cooks like any other.
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.IN_KITCHEN), placed(order("preparing", later)))
        // An unreadable time cannot be waited for, so the order is not held back, nor counted as due.
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.IN_KITCHEN), placed(order("confirmed", "soon")))
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.NEEDS_ACTION), placed(order("pending", "soon")))
    }

    @Test
    fun unscheduledOrdersFollowTheirStatus() {
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.NEEDS_ACTION), placed(order("pending")))
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.IN_KITCHEN), placed(order("confirmed")))
        // Delivering belongs in the READY band, next to orders ready for pickup.
        assertEquals(listOf(OrderTab.ACTIVE, OrderSection.READY), placed(order("delivering")))
        assertEquals(listOf<Any>(OrderTab.DONE), placed(order("cancelled")))
    }
}
