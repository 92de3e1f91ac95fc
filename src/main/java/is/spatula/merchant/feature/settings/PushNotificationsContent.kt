/*
 * Renders the push-notifications section from the subscription and saving flags in the screen
 * state. It hands the section togglePushReal as a remembered method reference.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** The push-notifications section. */
internal class PushNotificationsContent(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        val pushSubscribed = settingsScreenState(state).isPushSubscribed
        // The shared isSaving flag, also read by the notification and services blocks, is passed
        // as saving.
        val saving = settingsScreenState(state).isSaving
        PushNotificationsSection(
            pushSubscribed = pushSubscribed,
            saving = saving,
            onTogglePush = remember(viewModel) { viewModel::togglePushReal },
        )
    }
}
