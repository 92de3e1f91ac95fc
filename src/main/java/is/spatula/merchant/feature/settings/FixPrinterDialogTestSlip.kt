/*
 * Prints a test slip to one address and records whether the print succeeded.
 */
package `is`.spatula.merchant.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.di.printSurvivingClose
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterFixer

internal suspend fun testSlip(
    address: String,
    context: Context,
    testing: MutableState<String?>,
    fixer: PrinterFixer,
    printer: PrinterDto,
    tested: MutableState<Map<String, Boolean>>
) {
    // Setting this before the suspending print makes FoundStepContent show the spinner for this
    // address.
    testing.value = address
    val ok = context.printSurvivingClose { fixer.printTestSlip(printer, address) }
    // Adding the pair builds a new map and replaces any earlier result for this address.
    tested.value = tested.value + (address to ok)
    testing.value = null
}
