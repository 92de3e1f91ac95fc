/*
 * Completes push onboarding: calls enablePushFromOnboarding first, then marks onboarding as shown
 * in preferences, hides the prompt and re-reads notification permission and registration into the
 * Compose states.
 */
package `is`.spatula.merchant.feature.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat

internal suspend fun MainViewModel.completePushOnboarding(
    onboardingPrefs: SharedPreferences,
    notificationManager: NotificationManagerCompat,
    showPushOnboarding: MutableState<Boolean>,
    notificationsOn: MutableState<Boolean>,
    pushRegistered: MutableState<Boolean>,
) {
    enablePushFromOnboarding()
    onboardingPrefs.edit().putBoolean("push_onboarding_shown", true).apply()
    showPushOnboarding.value = false
    // These are read after enabling, so they reflect its result.
    notificationsOn.value = notificationManager.areNotificationsEnabled()
    pushRegistered.value = isPushRegistered()
}
