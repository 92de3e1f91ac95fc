package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/**
 * Parse an ISO-8601 timestamp into an [Instant], returning null on a null,
 * blank, or malformed input.
 */
fun parseIsoOrNull(iso: String?): Instant? =
    if (iso.isNullOrBlank()) null
    else runCatching { Instant.parse(iso) }.getOrNull()

/**
 * The instant an order's slot falls on: `scheduledFor` if it parses, else
 * `estimatedReadyAt`. Null if neither parses.
 */
fun MarketplaceOrderDto.scheduledSlot(): Instant? = parseIsoOrNull(scheduledFor) ?: parseIsoOrNull(estimatedReadyAt)

/**
 * Render a slot in this store's [StoreLocale] timezone, not the device's:
 * the time alone when it falls on the same local date as [now], otherwise
 * the day of week followed by the time.
 */
fun StoreLocale.formatSlot(instant: Instant, now: Instant = Instant.now()): String {
    // Both dates use the store's timezone, so a slot at 23:30 store time, seen just after
    // midnight, shows with its day of week.
    val slotDate = instant.atZone(timezone).toLocalDate()
    val today = now.atZone(timezone).toLocalDate()
    return if (slotDate == today) formatTime(instant)
    else "${formatDayOfWeek(instant)} ${formatTime(instant)}"
}

/**
 * Format a positive second count as `m:ss`.
 */
fun formatMinSec(secs: Long): String {
    // Minutes are not capped at 59: 125 gives "2:05" and 3700 gives "61:40".
    val m = secs / 60
    val s = secs % 60
    return "%d:%02d".format(m, s)
}

/**
 * The seconds left until [MarketplaceOrderDto.autoAcceptAt], ticking once
 * per second, or null when there is nothing to count down (no parseable
 * deadline, the order is not pending, or the deadline has passed).
 *
 * The clock state is keyed on the order's ID.
 */
@Composable
fun rememberAutoAcceptSeconds(order: MarketplaceOrderDto): Long? {
    // Keyed on autoAcceptAt as well, so a changed deadline is parsed again.
    val deadline = remember(order.id, order.autoAcceptAt) {
        parseIsoOrNull(order.autoAcceptAt)
    } ?: return null

    if (order.status != "pending") return null

    // Keyed on the order ID only, so the clock survives a deadline change.
    val now = remember(order.id) { mutableStateOf(Instant.now()) }
    // Stops ticking once now reaches the deadline. It restarts when the ID or deadline changes.
    LaunchedEffect(order.id, deadline) {
        while (now.value.isBefore(deadline)) {
            delay(1000)
            now.value = Instant.now()
        }
    }

    // SECONDS.between truncates, so 0.9 s left gives 0 and returns null.
    val remaining = ChronoUnit.SECONDS.between(now.value, deadline)
    return if (remaining > 0) remaining else null
}
