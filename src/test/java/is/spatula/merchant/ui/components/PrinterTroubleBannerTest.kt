/*
 * Checks that the printer trouble banner sums up several troubles in one sentence, and that its
 * Fix button hands onFix the printer with the smallest sinceMs, the one that has been down
 * longest.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterTroubleBannerTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun fixOpensTheLongestDownPrinter() {
        val kitchen = PrinterDto(id = "p1", name = "Kitchen")
        val bar = PrinterDto(id = "p2", name = "Bar")
        var fixing: PrinterDto? = null
        rule.setContent {
            PrinterTroubleBanner(
                troubles = listOf(
                    PrinterStatusTracker.Trouble(kitchen, "p1", "Kitchen", sinceMs = 1_000),
                    PrinterStatusTracker.Trouble(bar, "p2", "Bar", sinceMs = 2_000),
                ),
                onFix = { fixing = it },
            )
        }
        rule.onNodeWithText("2 printers are not printing").assertExists()
        // Kitchen's sinceMs of 1 000 is earlier than Bar's 2 000, so Kitchen has been down longer
        // and is the printer Fix must pass, even though both are listed.
        rule.onNodeWithText("Fix").performClick()
        assertEquals(kitchen, fixing)
    }
}
