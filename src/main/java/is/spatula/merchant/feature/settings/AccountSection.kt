package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Account info — read-only summary of the store name and store id.
 */
internal class AccountSection(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // storeId is null while UiState holds no store.
        AccountInfoSection(
            storeName = viewModel.storeName,
            storeId = state.value.store?.id,
        )
    }
}
