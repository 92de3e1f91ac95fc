/*
 * Renders the trailing content of a found-address row from the shared testing state. testSlip sets
 * that state to an address before printing and sets it back to null afterwards. A row shows a
 * small spinner only while its own address equals that value. Otherwise it shows the test-slip
 * label.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.textPrimary

@Composable
internal fun RowScope.FoundStepContent(address: String, testing: MutableState<String?>) {
    // A spinner replaces the label while this address is being tested.
    if (testing.value == address) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = primary,
            strokeWidth = 2.dp
        )
    } else {
        // This branch runs when testing is null or holds a different address.
        Text(
            text = stringResource(R.string.fix_printer_test_slip),
            color = textPrimary
        )
    }
}
