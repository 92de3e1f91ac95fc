package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.printing.StoreInfo
import kotlinx.coroutines.CoroutineScope

/** Settings store info, loaded as a deferred; failures are wrapped in the returned Result. */
internal class LoadSettingsStoreInfoDeferred(private val model: MainViewModel) {
    /**
     * Any throwable from getStoreInfo, including cancellation, becomes Result.failure instead of
     * propagating.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<StoreInfo> = runCatching { model.templateRepository.getStoreInfo() }
}
