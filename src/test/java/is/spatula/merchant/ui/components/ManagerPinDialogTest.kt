/*
 * Drives the manager PIN dialog's number pad under Robolectric. It checks that onAuthorize is
 * called only once four digits are in, that a Rejected result shows its message, and that an
 * Authorized result's token reaches onAuthorized.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerPinDialogTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun submitsAfterFourDigitsAndShowsARejection() {
        val tried = mutableListOf<String>()
        var token: String? = null
        rule.setContent {
            ManagerPinDialog(
                visible = true,
                title = "Manager approval",
                body = "Enter a manager PIN",
                onAuthorize = { pin ->
                    tried += pin
                    if (pin == "1234") ManagerPinResult.Authorized("tok") else ManagerPinResult.Rejected("Wrong PIN")
                },
                onAuthorized = { token = it },
                onCancel = {},
            )
        }
        // Three taps leave the PIN one digit short, so onAuthorize must not have been called yet.
        listOf("9", "9", "9").forEach { rule.onNodeWithText(it).performClick() }
        rule.waitForIdle()
        assertEquals(emptyList<String>(), tried)
        rule.onNodeWithText("9").performClick()
        // The fourth tap completes "9999". The test waits for that attempt to be recorded before
        // it looks for the rejection text.
        rule.waitUntil(5_000) { tried.size == 1 }
        rule.onNodeWithText("Wrong PIN").assertExists()

        // The entry starts empty again after the rejection, so these taps make "1234" and not a
        // longer string, as the assertion on tried below shows.
        listOf("1", "2", "3", "4").forEach { rule.onNodeWithText(it).performClick() }
        rule.waitUntil(5_000) { token != null }
        assertEquals(listOf("9999", "1234"), tried)
        assertEquals("tok", token)
    }
}
