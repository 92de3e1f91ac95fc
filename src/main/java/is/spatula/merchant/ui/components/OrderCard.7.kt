package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.statusCancelled
import `is`.spatula.merchant.ui.theme.statusDone
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.statusNew
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.successDeep
import `is`.spatula.merchant.ui.theme.warningStrong
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs

private val FinishedStatuses = setOf("completed", "cancelled")

private val KitchenStatuses = setOf("confirmed", "preparing")

private val HandoffStatuses = setOf("ready", "delivering")

/** Idle span, in seconds, after which an order without an estimate counts as late; count-up bars fill over it. */
private const val KitchenWindowSeconds = 20L * 60L

/**
 * Blank or unparseable text yields null, so the derived clock drops that field instead of failing.
 */
private fun parseInstantOrNull(raw: String?): Instant? =
    raw?.takeIf { it.isNotBlank() }?.let {
        try {
            Instant.parse(it)
        } catch (_: Exception) {
            null
        }
    }

/**
 * Parse a scheduled window timestamp. Accepts an ISO instant, an offset date-time, or a zone-less
 * local date-time, which is read as UTC, unlike [parseInstantOrNull].
 */
private fun parseScheduledOrNull(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    // The strictest format is tried first. A string carrying an offset parses as that instant, and
    // only a bare local date-time falls through to UTC.
    runCatching { Instant.parse(raw) }.getOrNull()?.let { return it }
    runCatching { java.time.OffsetDateTime.parse(raw).toInstant() }.getOrNull()?.let { return it }
    return runCatching { java.time.LocalDateTime.parse(raw).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()
}

/**
 * Pure derivation of an order's clock and deadline windows. A null field means "no deadline for this
 * state", it never invents one.
 */
private fun orderClock(
    order: OrderDto,
    created: Instant? = parseInstantOrNull(order.createdAt),
    updated: Instant? = parseInstantOrNull(order.updatedAt),
    expires: Instant? = parseInstantOrNull(order.expiresAt),
    readyAt: Instant? = parseInstantOrNull(order.estimatedReadyAt),
    scheduled: Instant? = parseScheduledOrNull(order.scheduledFor),
    pickedUp: Instant? = parseInstantOrNull(order.pickedUpAt),
    promised: Instant? = parseInstantOrNull(order.promisedDeliveryAt),
): OrderClock {
    // Any status not listed here, including "confirmed", "preparing" and unrecognised strings, is
    // treated as KITCHEN.
    val stage = when (order.status) {
        "pending" -> Stage.NEW
        "ready" -> Stage.READY
        "delivering" -> Stage.OUT
        in FinishedStatuses -> Stage.DONE
        else -> Stage.KITCHEN
    }

    // Accept deadline: only a pending marketplace order waits on `expiresAt`.
    val acceptBy = if (stage == Stage.NEW && expires != null && SourceChannel.from(order.source).isMarketplace()) {
        expires
    } else {
        null
    }

    // Kitchen deadline: a kitchen order's estimated ready time.
    val kitchenDue = if (stage == Stage.KITCHEN) readyAt else null

    // Scheduled window: applies to NEW/KITCHEN orders only when neither an accept-by nor a kitchen ETA applies.
    val scheduledFor = if (acceptBy == null && kitchenDue == null && (stage == Stage.NEW || stage == Stage.KITCHEN)) {
        scheduled
    } else {
        null
    }

    // Handoff clock + promised delivery by stage. READY counts from `updatedAt`, OUT from `pickedUpAt`,
    // falling back to `updatedAt`.
    val handoffSince = when (stage) {
        Stage.READY -> updated
        // Without a pickup time, the delivering clock starts at the last update.
        Stage.OUT -> pickedUp ?: updated
        else -> null
    }
    // Pickup orders get no promise, so a ready pickup order goes late only by the idle span.
    val promisedBy = if ((stage == Stage.READY || stage == Stage.OUT) && order.orderType == "delivery") promised else null

    // OrderClock takes these positionally and most of them are Instant?, so swapping two arguments
    // still compiles; keep this order in step with its constructor.
    return OrderClock(stage, created, acceptBy, scheduledFor, kitchenDue, handoffSince, promisedBy)
}

/**
 * A missing deadline never passes, and reaching it exactly does not yet count as passed.
 */
private fun isPassed(now: Instant, deadline: Instant?): Boolean = deadline != null && now.isAfter(deadline)

/** True once [since] is more than [seconds] behind [now]. The estimate-free late signal. */
private fun isOlderThan(now: Instant, since: Instant?, seconds: Long): Boolean =
    since != null && ChronoUnit.SECONDS.between(since, now) > seconds

/**
 * The order's overdue predicate, stage-anchored against the caller's clock (see [isOrderLate]).
 */
private fun isLate(clock: OrderClock, now: Instant): Boolean =
    when (clock.stage) {
        Stage.KITCHEN -> {
            // A vendor-set prep ETA is the signal when it exists; otherwise the scheduled window;
            // otherwise the order's age since placement.
            when {
                clock.readyAt != null -> isPassed(now, clock.readyAt)
                clock.scheduledFor != null -> isPassed(now, clock.scheduledFor)
                else -> isOlderThan(now, clock.placedAt, KitchenWindowSeconds)
            }
        }
        // A NEW order is late only by its own promise: the marketplace accept deadline, or the
        // scheduled window.
        Stage.NEW -> isPassed(now, clock.acceptBy) || isPassed(now, clock.scheduledFor)
        // A delivering order is late only once its promised time passes.
        Stage.OUT -> isPassed(now, clock.promisedBy)
        // A ready order is late once its promised time passes, or, without one, after the idle span
        // since handoff.
        Stage.READY -> {
            if (clock.promisedBy != null) isPassed(now, clock.promisedBy) else isOlderThan(now, clock.handoffSince, KitchenWindowSeconds)
        }
        Stage.DONE -> false
    }

/** Whether an order is past its operational due time, see [isLate] for the per-stage rules. `now`
 * is sampled once by the caller; the default samples at the call for a one-shot read. */
fun isOrderLate(order: OrderDto, now: Instant = Instant.now()): Boolean = isLate(orderClock(order), now)

/**
 * Resolve a pure [OrderClock] to the timer it renders right now, null once terminal.
 *
 * Priority: accept deadline, then kitchen ETA, then scheduled window, then for READY/OUT a lapsed
 * promise or the time since handoff, and finally the age since placement.
 */
private fun resolveTimer(clock: OrderClock, now: Instant): CardTimer? {
    // Finished orders render no timer at all.
    if (clock.stage == Stage.DONE) return null

    // Accept deadline: counts down to `acceptBy`, filling over the window from placement; with no known
    // window the bar is full.
    clock.acceptBy?.let { deadline ->
        val left = ChronoUnit.SECONDS.between(now, deadline).coerceAtLeast(0)
        // A deadline at or before placement gives no usable window, so it is treated as unknown
        // rather than divided by a zero or negative span.
        val window = clock.placedAt?.let { ChronoUnit.SECONDS.between(it, deadline) }?.takeIf { it > 0 }
        // Example: placed 10:00, deadline 10:10, now 10:07 gives window 600, left 180 and fraction
        // 0.7. Without a window the bar is full here, unlike countdown, which starts empty.
        val fraction = if (window != null) 1f - (left.toFloat() / window) else 1f
        return CardTimer(mmss(left), R.string.order_card_timer_cap_accept_in, fraction.coerceIn(0f, 1f), pastMinutes(left))
    }

    // Kitchen ETA: `in m:ss` draining to overdue.
    clock.readyAt?.let { eta ->
        return countdown(eta, clock.placedAt, now, R.string.order_card_timer_cap_ready_in, inHours = false)
    }

    // Scheduled window -> `due in`, with the value in whole hours.
    clock.scheduledFor?.let { due ->
        return countdown(due, clock.placedAt, now, R.string.order_card_timer_cap_due_in, inHours = true)
    }

    // A ready / delivering order past its promised time reads `late by`.
    if (clock.stage == Stage.READY || clock.stage == Stage.OUT) {
        // The check is strictly after the promise; at the exact instant the order still counts up
        // from handoff.
        clock.promisedBy?.takeIf { now.isAfter(it) }?.let { by ->
            val late = ChronoUnit.SECONDS.between(by, now)
            return CardTimer(mmss(late), R.string.order_card_timer_cap_late_by, 1f, pastMinutes(late), overdue = true)
        }
        // Otherwise count up from the handoff.
        if (clock.handoffSince != null) {
            val caption = if (clock.stage == Stage.READY) {
                R.string.order_card_timer_cap_ready_for
            } else {
                R.string.order_card_timer_cap_out_for
            }
            return countUp(clock.handoffSince, now, caption)
        }
    }

    // No deadline: count up from placement.
    val since = clock.placedAt ?: return null
    val caption = if (clock.stage == Stage.NEW) R.string.order_card_timer_cap_new_for else R.string.order_card_timer_cap_since_order
    return countUp(since, now, caption)
}

/**
 * A countdown to [deadline] whose fill climbs 0 -> 1 across the window from [placedAt]; once the
 * deadline has passed it reads `late by`.
 */
private fun countdown(deadline: Instant, placedAt: Instant?, now: Instant, caption: Int, inHours: Boolean): CardTimer {
    val left = ChronoUnit.SECONDS.between(now, deadline)
    if (left < 0) {
        val late = abs(left)
        // In hours mode the overdue value is whole hours and null under one hour; otherwise the
        // 100-minute rule of pastMinutes applies.
        val over = if (inHours) {
            (late / 3600).takeIf { it > 0 }
        } else {
            // pastMinutes yields whole hours, not minutes, and only from 6000 s on: 5999 s gives
            // null, 6000 s gives 1, 7200 s gives 2.
            pastMinutes(late)
        }
        return CardTimer(mmss(late), R.string.order_card_timer_cap_late_by, 1f, over, overdue = true)
    }
    val total = placedAt?.let { ChronoUnit.SECONDS.between(it, deadline) }?.takeIf { it > 0 }
    val fraction = if (total != null) 1f - (left.toFloat() / total) else 0f
    // Example: 5400 s left gives 1 in hours mode, and anything under 3600 s gives null.
    val value = if (inHours) {
        (left / 3600).takeIf { it > 0 }
    } else {
        pastMinutes(left)
    }
    return CardTimer(mmss(left), caption, fraction.coerceIn(0f, 1f), value)
}

/**
 * A since-time counter (elapsed since [since]) whose fill climbs 0 -> 1 over the [KitchenWindowSeconds]
 * span. `value` echoes whole hours once it crosses 100 minutes.
 */
private fun countUp(since: Instant, now: Instant, caption: Int): CardTimer {
    // A since time in the future clamps to 0, so the card shows 0:00 instead of a negative count.
    val secondsSince = ChronoUnit.SECONDS.between(since, now).coerceAtLeast(0)
    // Example: 600 s elapsed over the 1200 s window fills half the bar; past 1200 s the bar stays
    // full.
    val fraction = (secondsSince.toFloat() / KitchenWindowSeconds).coerceIn(0f, 1f)
    return CardTimer(mmss(secondsSince), caption, fraction, pastMinutes(secondsSince))
}

/** Whole hours once at least 100 minutes have gone by, null before that. */
private fun pastMinutes(seconds: Long): Long? = if (seconds < 6000L) null else seconds / 3600

/**
 * Minutes do not wrap into hours, so 3725 s renders "62:05". Every caller passes non-negative
 * seconds.
 */
private fun mmss(totalSeconds: Long): String = "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)

// Status ink: late and scheduled win, then the order's status decides.
private fun queueInk(order: OrderDto, late: Boolean, scheduled: Boolean): Color = when {
    // Order matters here. Lateness and scheduling override the status, and an unrecognised status
    // falls back to the done ink.
    late -> statusLate
    scheduled -> statusScheduled
    order.status == "cancelled" -> statusCancelled
    order.status == "completed" -> statusDone
    order.status == "pending" -> statusNew
    order.status in HandoffStatuses -> successDeep
    order.status in KitchenStatuses -> warningStrong
    else -> statusDone
}

/**
 * CTA fill: a late order takes the late colour, a kitchen order the primary colour, and the rest
 * their status ink.
 */
private fun ctaFill(order: OrderDto, late: Boolean): Color = when {
    // Lateness is settled here, so queueInk is called with late=false and scheduled=false, and the
    // scheduled ink never reaches the button.
    late -> statusLate
    order.status in KitchenStatuses -> primary
    else -> queueInk(order, late = false, scheduled = false)
}

/** The next-status action for an order, or null if it's terminal / has no forward action. */
fun getStatusAction(order: OrderDto, now: Instant = Instant.now()): StatusAction? = statusAction(order, isOrderLate(order, now))

/** The next-status action given an already computed lateness verdict [late]. */
private fun statusAction(order: OrderDto, late: Boolean): StatusAction? {
    val fill = ctaFill(order, late)
    val source = SourceChannel.from(order.source)
    return if (source.isMarketplace()) {
        // Marketplace orders only offer Accept and, when the platform allows it, Mark Ready.
        when {
            order.status == "pending" -> StatusAction(R.string.action_accept, R.string.action_accept_short, "confirmed", fill)
            // Without the platform flag a confirmed marketplace order has no action, and later
            // statuses never get one.
            order.status == "confirmed" && order.marketplaceCanMarkReady -> StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            else -> null
        }
    } else {
        when (order.status) {
            // Courier-controlled orders skip `preparing` and go straight to ready; past ready they
            // have no local advance.
            "pending" -> StatusAction(R.string.action_accept, R.string.action_accept_short, "confirmed", fill)
            "confirmed" -> if (order.courierControlled) {
                StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            } else {
                StatusAction(R.string.action_start_preparing, R.string.action_start_short, "preparing", fill)
            }
            "preparing" -> StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            // Delivery walks `ready -> delivering -> completed`; pickup completes here.
            "ready" -> if (order.courierControlled) null else if (order.orderType == "delivery") {
                // Advance to `delivering`. Complete (`delivering -> completed`) is the next tap,
                // surfaced by the delivering branch below once the order reads `delivering`.
                StatusAction(R.string.action_out_for_delivery, R.string.action_out_short, "delivering", fill)
            } else {
                StatusAction(R.string.action_complete, R.string.action_complete_short, "completed", fill)
            }
            "delivering" -> if (order.courierControlled) null else StatusAction(R.string.action_complete, R.string.action_complete_short, "completed", fill)
            else -> null
        }
    }
}

/**
 * The order's payment state, read case-insensitively from the trimmed payment status and method.
 * A refund maps to `UNKNOWN`. When both fields are absent, a marketplace order reads `PAID`; any other
 * order without a payment signal stays `UNKNOWN`.
 */
fun paymentState(order: OrderDto): PaymentState {
    // Values are trimmed and lowercased, so " PAID " matches "paid". A blank value becomes "",
    // matches none of the lists and falls through to the absent-field check.
    val status = order.paymentStatus?.trim()?.lowercase()
    val method = order.paymentMethod?.trim()?.lowercase()
    return when {
        status in setOf("paid", "completed", "succeeded") -> PaymentState.PAID
        status == "unpaid" || status == "pending" || status == "failed" -> PaymentState.NOT_PAID
        // The method check runs before the refund check, so a cash order whose status reads
        // "refunded" comes out NOT_PAID, while an explicit paid status still beats cash.
        method == "cash" -> PaymentState.NOT_PAID
        // Refunded / partially refunded -> UNKNOWN.
        status in setOf("refunded", "partially_refunded") -> PaymentState.UNKNOWN
        // Both fields absent and marketplace-sourced -> settled by the platform.
        status.isNullOrBlank() && method.isNullOrBlank() && SourceChannel.from(order.source).isMarketplace() -> PaymentState.PAID
        else -> PaymentState.UNKNOWN
    }
}

@Composable
fun timeAgo(isoDate: String): String {
    // This is read before the try block because Compose does not allow composable calls inside
    // try/catch.
    val justNow = stringResource(R.string.time_ago_just_now)
    return try {
        val created = java.time.Instant.parse(isoDate)
        val now = java.time.Instant.now()
        // A timestamp in the future gives a negative count and reads as just now. 90 minutes reads
        // "1h", and 1500 minutes reads "1d".
        val dMins = java.time.temporal.ChronoUnit.MINUTES.between(created, now)
        when {
            dMins < 1 -> justNow
            dMins < 60 -> "${dMins}m"
            dMins < 1440 -> "${dMins / 60}h"
            else -> "${dMins / 1440}d"
        }
    } catch (_: Exception) {
        ""
    }
}

fun formatPrice(cents: Int, storeLocale: StoreLocale): String = storeLocale.formatMoney(cents)
