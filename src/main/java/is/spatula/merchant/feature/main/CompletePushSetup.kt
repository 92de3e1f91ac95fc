package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.MutableState

/**
 * Complete push setup in one step:
 *
 *   1. Run the onboarding push enablement; a false result marks setup as failed.
 *   2. Read the view model's registration state to seed the registered UI.
 */
internal suspend fun completePushSetup(
    viewModel: MainViewModel,
    pushSetupFailed: MutableState<Boolean>,
    pushRegistered: MutableState<Boolean>,
) {
    val registered = viewModel.enablePushFromOnboarding()
    pushSetupFailed.value = !registered
    // A separate query made after enabling finishes, so it can disagree with the returned result.
    pushRegistered.value = viewModel.isPushRegistered()
}
