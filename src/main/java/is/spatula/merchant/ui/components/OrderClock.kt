package `is`.spatula.merchant.ui.components

import java.time.Instant

/** Raw clock inputs for one order. */
internal class OrderClock(
    val stage: Stage,
    val placedAt: Instant?,
    val acceptBy: Instant?,
    val scheduledFor: Instant?,
    val readyAt: Instant?,
    val handoffSince: Instant?,
    val promisedBy: Instant?,
)
