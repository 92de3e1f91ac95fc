package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Marketplace expiry tick: emits Unit, then waits 5 s, forever. */
internal class MarketplaceExpiryTicker {
    operator fun invoke(): Flow<Unit> = flow {
        // First tick is immediate; the loop ends only when the collector is cancelled.
        while (true) { emit(Unit); delay(5_000) }
    }
}
