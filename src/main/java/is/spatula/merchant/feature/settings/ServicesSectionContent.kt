/*
 * Renders the services block from the settings, the active service tab and the saving flag in the
 * screen state. It also passes handlers for mobile, card and QR pay, loyalty, loyalty rate and
 * dispatch mode. Five of these handlers are built by servicesCallback1 to servicesCallback5 from
 * the view model. Every handler is remembered with viewModel as its key, so each is rebuilt only
 * when the view model changes.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.network.models.UpdateSettingsRequest

/** The services block. */
private class ServicesSectionContent(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Passed on as is, even when null, unlike the notification block, which substitutes
        // defaults.
        val settings = settingsScreenState(state).settings
        val activeServiceTab = settingsScreenState(state).activeServiceTab
        val saving = settingsScreenState(state).isSaving

        val onMobilePayChanged = remember(viewModel) { servicesCallback1(viewModel) }
        val onCardPayChanged = remember(viewModel) { servicesCallback2(viewModel) }
        val onQrPayChanged = remember(viewModel) { servicesCallback3(viewModel) }
        val onLoyaltyToggled = remember(viewModel) { servicesCallback4(viewModel) }
        // Sends an UpdateSettingsRequest that sets only loyaltyPointsPercent, for example 5 for a
        // rate of 5.
        val onLoyaltyRateChanged = remember(viewModel) {
            { rate: Int -> viewModel.updateSetting(UpdateSettingsRequest(loyaltyPointsPercent = rate)) }
        }
        val onDispatchModeChanged = remember(viewModel) { servicesCallback5(viewModel) }

        ServicesSection(
            settings = settings,
            activeServiceTab = activeServiceTab,
            saving = saving,
            onMobilePayChanged = onMobilePayChanged,
            onCardPayChanged = onCardPayChanged,
            onQrPayChanged = onQrPayChanged,
            onLoyaltyToggled = onLoyaltyToggled,
            onLoyaltyRateChanged = onLoyaltyRateChanged,
            onDispatchModeChanged = onDispatchModeChanged,
        )
    }
}
