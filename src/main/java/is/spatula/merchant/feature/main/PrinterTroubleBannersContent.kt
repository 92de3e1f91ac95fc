/*
 * Turns tracked printer troubles into one banner list, oldest first, and stores the printer chosen
 * for fixing in the caller's state.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.ui.components.PrinterTroubleBanner

@Composable
internal fun PrinterTroubleBanners(
    printersDown: State<Map<String, PrinterStatusTracker.Trouble>>,
    fixingPrinter: MutableState<PrinterDto?>,
) {
    // The map keys are dropped, and because sortedBy is stable, troubles with equal sinceMs keep
    // the map's iteration order.
    PrinterTroubleBanner(
        troubles = printersDown.value.values.sortedBy { it.sinceMs },
        onFix = { p -> fixingPrinter.value = p },
    )
}
