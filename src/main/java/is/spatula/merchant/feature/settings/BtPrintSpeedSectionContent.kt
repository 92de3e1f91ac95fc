/*
 * Shows the print speed section as a callable composable, reading the view model's preset flow as
 * state and passing the current preset in with a setter as the selection callback.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class BtPrintSpeedSectionContent(
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val preset by viewModel.btPrintSpeed.collectAsState()
        // The setter is built once per view model, so recomposition hands the section the same
        // callback instance.
        val setPreset = remember(viewModel) { BtPrintSpeedSetter(viewModel) }
        BtPrintSpeedSection(
            selectedPreset = preset,
            onPresetSelected = setPreset,
        )
    }
}
