/*
 * Renders the diagnostics section from a shared UI state holder, passing its store and push
 * subscription fields.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DiagnosticsSectionContent(
    private val uiState: State<SettingsViewModel.UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading uiState.value inside invoke makes this composable recompose whenever that state
        // changes.
        DiagnosticsSection(
            store = uiState.value.store,
            isPushSubscribed = uiState.value.isPushSubscribed,
        )
    }
}
