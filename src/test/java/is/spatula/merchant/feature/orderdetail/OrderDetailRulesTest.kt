/*
 * Checks the pure order-detail rules: which status changes are offered for each status and order
 * type, and when a courier-held delivery may be overridden. It also checks that a locked courier
 * card states its reason, and that tapping it opens the explanation dialog instead of starting a
 * quote.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import `is`.spatula.merchant.core.network.models.OrderDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which status moves the detail offers, and when the courier is locked or overridden. */
@RunWith(RobolectricTestRunner::class)
class OrderDetailRulesTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Sets only status, order type and the courier flag, and leaves every other field at its
     * default, so each rule is judged on these three fields alone.
     */
    private fun order(status: String, type: String = "pickup", courier: Boolean = false) =
        OrderDto(status = status, orderType = type, courierControlled = courier)

    @Test
    fun statusTargetsAreTheLaterStagesWithDeliveryOnlyFromAReadyDelivery() {
        assertEquals(listOf("confirmed"), changeStatusTargets(order("pending")))
        // A confirmed delivery offers only the later kitchen stages and completion. Delivering is
        // offered only from ready, as the next line shows.
        assertEquals(listOf("preparing", "ready", "completed"), changeStatusTargets(order("confirmed", "delivery")))
        assertEquals(listOf("delivering", "completed"), changeStatusTargets(order("ready", "delivery")))
        assertEquals(listOf("completed"), changeStatusTargets(order("ready")))
        assertEquals(emptyList<String>(), changeStatusTargets(order("completed")))
        assertEquals(emptyList<String>(), changeStatusTargets(order("cancelled")))
        // Courier control removes every target, even where an uncontrolled ready delivery would
        // offer two.
        assertEquals(emptyList<String>(), changeStatusTargets(order("ready", "delivery", courier = true)))
    }

    @Test
    fun onlyACourierHeldReadyOrOutDeliveryCanBeOverridden() {
        assertTrue(canOverrideCourierStatus(order("ready", "delivery", courier = true)))
        assertTrue(canOverrideCourierStatus(order("delivering", "delivery", courier = true)))
        // Override needs a courier-held delivery that is ready or delivering, so preparing is
        // refused.
        assertFalse(canOverrideCourierStatus(order("preparing", "delivery", courier = true)))
        assertFalse(canOverrideCourierStatus(order("ready", "delivery")))
    }

    @Test
    fun aLockedCourierSaysWhyAndItsTapExplainsInsteadOfQuoting() {
        var quoted = false
        // Held in Compose state so that setting it from the card's lock callback recomposes the
        // content and shows the dialog.
        var explained by mutableStateOf(false)
        rule.setContent {
            if (explained) CourierLockedDialog(LOCK_CARD_EXPIRED) {}
            HybridDeliveryCard(
                selfDeliveryChosen = false,
                isQuoting = false,
                hybridError = null,
                onDeliverSelf = {},
                onSendCourier = { quoted = true },
                courierLockReason = LOCK_CARD_EXPIRED,
                onLockedCourier = { explained = true },
            )
        }
        rule.onNodeWithText("Your card has expired").assertExists()
        // Matches only the clickable node, and the assertions that follow show that the tap ran
        // onLockedCourier and never onSendCourier.
        rule.onNode(hasText("Courier unavailable") and hasClickAction()).performClick()
        rule.onNodeWithText("Card expired").assertExists()
        assertFalse(quoted)
    }
}
