/*
 * Renders the notification sound block, showing the chosen sound, the volume and which sound is
 * being previewed, and sends changes back to the view model. Sound and volume come from the
 * settings in the screen state. The previewed sound is collected from a separate flow on the view
 * model. A sound change or a volume change becomes an UpdateSettingsRequest that sets only that
 * one field.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.network.models.UpdateSettingsRequest

/** The notification sound block. */
internal class NotificationSoundContent(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Collect which sound is currently being previewed.
        val previewingSound by viewModel.previewingSound.collectAsState()
        // Falls back to "chime" when settings are not loaded yet or carry no sound.
        val notificationSound = settingsScreenState(state).settings?.notificationSound ?: "chime"
        // Volume falls back to 70 in the same two null cases.
        val notificationVolume = settingsScreenState(state).settings?.notificationVolume ?: 70
        val saving = settingsScreenState(state).isSaving

        NotificationSoundSection(
            notificationSound = notificationSound,
            notificationVolume = notificationVolume,
            saving = saving,
            onSoundChanged = remember(viewModel) {
                { sound: String ->
                    viewModel.updateSetting(UpdateSettingsRequest(notificationSound = sound))
                }
            },
            onVolumeChanged = remember(viewModel) {
                { volume: Int ->
                    viewModel.updateSetting(UpdateSettingsRequest(notificationVolume = volume))
                }
            },
            previewingSound = previewingSound,
            onPreviewSound = remember(viewModel) { viewModel::previewSound },
            onStopPreview = remember(viewModel) { viewModel::stopPreview },
        )
    }
}
