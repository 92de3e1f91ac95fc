package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Kitchen-Mode section of the settings screen. Collects the enabled flag from
 * the ViewModel and passes a remembered setter reference for the toggle.
 */
internal class KitchenModeContent(
    private val viewModel: SettingsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The toggle only calls the setter, so the shown state changes when kitchenModeEnabled
        // emits, not on the click itself.
        val enabled by viewModel.kitchenModeEnabled.collectAsState()
        KitchenModeSection(
            enabled = enabled,
            onEnabledChange = remember(viewModel) { viewModel::setKitchenModeEnabled },
        )
    }
}
