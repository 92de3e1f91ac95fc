/*
 * Rejects several orders at the same time and returns the ids whose rejection failed.
 */
package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.failedScheduledIds(
    ids: List<String>,
    rejectReason: String,
): List<String> = coroutineScope {
    // awaitAll keeps the input order, so failed ids come back in the order they were given.
    ids.map { id -> async { rejectScheduledIfFailed(id, rejectReason) } }
        .awaitAll()
        .filterNotNull()
}
