package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import kotlinx.coroutines.CoroutineScope

/** Settings operating hours, loaded as a deferred. */
internal class LoadSettingsHoursDeferred(private val model: MainViewModel) {
    /**
     * Returns fetchHours' list directly; a thrown failure propagates to the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<OperatingHoursDto> = model.fetchHours()
}
