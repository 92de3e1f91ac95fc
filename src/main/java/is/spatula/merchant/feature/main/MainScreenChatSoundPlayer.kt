package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.State

import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

/**
 * Chat-message sound side-effect for [MainScreen].
 *
 *  - Only fires when [MainViewModel.UiState.newChatMessageIds] is non-empty.
 *  - Plays the operator's configured notification sound at the configured
 *    volume.
 *  - Calls [MainViewModel.onChatSoundPlayed] afterwards.
 */
internal class MainScreenChatSoundPlayer(
    private val soundPlayer: NotificationSoundPlayer,
    private val viewModel: MainViewModel,
    private val uiState: State<MainViewModel.UiState>,
) {
    fun play() {
        // With no new message ids, no sound plays and onChatSoundPlayed is not called.
        if (uiState.value.newChatMessageIds.isNotEmpty()) {
            soundPlayer.playSample(uiState.value.notificationSound, uiState.value.notificationVolume)
            // This is reached only after playSample returns, so an exception from playback skips
            // it.
            viewModel.onChatSoundPlayed()
        }
    }
}
