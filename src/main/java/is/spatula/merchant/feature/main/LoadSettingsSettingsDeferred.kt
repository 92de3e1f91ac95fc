package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.CoroutineScope

/** Settings store settings, loaded as a deferred. */
internal class LoadSettingsSettingsDeferred(private val model: MainViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Returns Unit; fetchSettings runs only for its effect on the model.
        model.fetchSettings()
    }
}
