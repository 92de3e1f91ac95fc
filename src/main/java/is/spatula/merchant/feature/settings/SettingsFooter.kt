/*
 * Renders the end of the settings list: a sign-out row that calls onSignOut directly, then
 * UnpairSection, which gets the view model's saving flag and two remembered lambdas. One checks a
 * manager PIN through the view model and suspends until it returns a ManagerPinResult. The other
 * asks the view model to unpair using the entered code and passes onUnpair along.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.ManagerPinResult
import `is`.spatula.merchant.ui.theme.error

/**
 * Tail of the settings list pane: the sign-out row and the
 * unpair-device section.
 */
internal class SettingsFooter(
    private val onSignOut: () -> Unit,
    private val viewModel: SettingsViewModel,
    private val onUnpair: () -> Unit,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Sign-out row, tinted with the error color, above the unpair section.
        SettingsTextRow(
            icon = Icons.AutoMirrored.Filled.Logout,
            label = stringResource(R.string.settings_sign_out),
            color = error,
            onClick = onSignOut,
        )

        val saving = state.value.isSaving
        val verifyManagerPin: suspend (String) -> ManagerPinResult =
            remember(viewModel) {
                { code: String -> viewModel.verifyManagerPin(code) }
            }
        // Keyed on both viewModel and onUnpair, so a new onUnpair callback produces a new lambda
        // instead of keeping an old captured one.
        val submitUnpair = remember(viewModel, onUnpair) {
            { code: String -> viewModel.unpairDevice(code, onUnpair) }
        }
        UnpairSection(
            saving = saving,
            onVerifyManagerPin = verifyManagerPin,
            onConfirmUnpair = submitUnpair,
        )
    }
}
