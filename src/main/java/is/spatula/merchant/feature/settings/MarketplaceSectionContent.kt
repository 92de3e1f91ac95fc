/*
 * Renders the marketplace channel block from a store status and the settings UI state, and sends
 * online toggles and prep-time edits back to the view model. Each invoke reads the two busy flags
 * and the prep minutes through settingsScreenState(state). It then passes them, with two
 * remembered callbacks, to MarketplaceChannelSection.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto

/** The marketplace channel block. */
internal class MarketplaceSectionContent(
    private val mp: MarketplaceStoreStatusDto,
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        val togglingMarketplace = settingsScreenState(state).isTogglingMarketplace
        // Keyed on viewModel, so the same lambda is reused across recompositions until the view
        // model changes.
        val onToggleMarketplace = remember(viewModel) {
            { online: Boolean -> viewModel.setMarketplaceOnline(online) }
        }
        val marketplacePrepMinutes = settingsScreenState(state).marketplacePrepMinutes
        val savingMarketplacePrep = settingsScreenState(state).isSavingMarketplacePrep
        val onMarketplacePrepChange = remember(viewModel) { viewModel::setMarketplacePrepTime }

        MarketplaceChannelSection(
            store = mp,
            togglingMarketplace = togglingMarketplace,
            onToggleMarketplace = onToggleMarketplace,
            marketplacePrepMinutes = marketplacePrepMinutes,
            savingMarketplacePrep = savingMarketplacePrep,
            onMarketplacePrepChange = onMarketplacePrepChange,
        )
    }
}
