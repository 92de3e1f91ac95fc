/*
 * Shows scheduled orders whose status is pending, confirmed or preparing and whose pickup time is
 * before a rolling cutoff, sorted soonest first and capped at a limit. A one-second ticker
 * supplies the current instant. That instant moves the cutoff and drives each chip's countdown.
 * The header pill shows how many orders made the list. Each chip in the horizontal row picks its
 * label and colors from the minutes left, and tapping a chip hands that order's id to the caller.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.paneGround
import `is`.spatula.merchant.ui.theme.statusLateBg
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.statusScheduledBg
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Summary strip of **imminent** pre-orders — scheduled for pickup within
 * the next [hoursAhead] hours (default 4), at most [limit] of them.
 * Renders nothing when there are no such orders.
 */
@Composable
fun UpcomingScheduledStrip(
    orders: List<OrderDto>,
    onOrderClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    hoursAhead: Long = 4,
    limit: Int = 5,
) {
    // Refreshed every second while this strip remains composed, so the cutoff and the minute
    // counts follow the clock.
    val now =
        produceState(initialValue = Instant.now()) {
            while (true) {
                delay(1_000L)
                value = Instant.now()
            }
        }.value
    // Because now changes every tick, the cutoff moves with it. For example, with now at 12:00:00
    // and hoursAhead 4, the cutoff is 16:00:00, and an order at exactly 16:00:00 is left out,
    // since the filter below uses the strict isBefore.
    val cutoff = remember(now) { now.plus(Duration.ofHours(hoursAhead)) }

    val upcoming =
        remember(orders, cutoff) {
            // The cutoff changes every second, so this pipeline reruns every tick as well as
            // whenever orders changes. Only an upper bound is checked, so orders whose time has
            // already passed stay in the list and later render as due now. Sorting happens before
            // take, so the limit keeps the soonest orders.
            orders
                .asSequence()
                .filter { it.isScheduled && it.status in listOf("pending", "confirmed", "preparing") }
                .filter { !it.scheduledFor.isNullOrBlank() }
                .mapNotNull { dto ->
                    runCatching { Instant.parse(dto.scheduledFor!!) }.getOrNull()?.let { dto to it }
                }
                .filter { (_, instant) -> instant.isBefore(cutoff) }
                .sortedBy { (_, instant) -> instant }
                .take(limit)
                .toList()
        }
    // Returning before the Column means nothing is emitted, so the caller's modifier, including
    // any background or padding, takes no space when no order qualifies.
    if (upcoming.isEmpty()) return

    Column(
        modifier = modifier.fillMaxWidth().background(paneGround),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Spacing.listGutter,
                        top = Spacing.sm,
                        end = Spacing.listGutter,
                        bottom = Spacing.xs + Spacing.xxs,
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier =
                    Modifier
                        .clip(Radius.pillShape)
                        .background(statusScheduledBg)
                        .padding(
                            start = Spacing.sm,
                            top = Spacing.xs,
                            end = Spacing.xs,
                            bottom = Spacing.xs,
                        ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Schedule,
                    null,
                    modifier = Modifier.size(13.dp),
                    tint = statusScheduled,
                )
                Spacer(Modifier.width(Spacing.xs + Spacing.xxs))
                // The label resource receives hoursAhead as its format argument. Uppercasing with
                // Locale.ROOT keeps the case mapping independent of the device's language.
                Text(
                    text =
                        stringResource(
                            R.string.upcoming_strip_label,
                            hoursAhead,
                        ).uppercase(Locale.ROOT),
                    fontSize = FontSize.micro,
                    fontWeight = FontWeight.Bold,
                    color = statusScheduled,
                    letterSpacing = 0.8.sp,
                )
                Spacer(Modifier.width(Spacing.sm))
                Box(
                    modifier =
                        Modifier
                            .clip(CircleShape)
                            .background(statusScheduled)
                            .padding(
                                horizontal = Spacing.sm - Spacing.xxs,
                                vertical = 1.dp,
                            ),
                ) {
                    // The count is the size after take(limit), so it shows at most limit even when
                    // more orders fall inside the window.
                    Text(
                        text = upcoming.size.toString(),
                        fontSize = FontSize.micro,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                }
            }
        }

        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Spacing.listGutter,
                        end = Spacing.listGutter,
                        bottom = Spacing.sm,
                    ),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Lazy list keys must be unique, so each order id may appear only once in upcoming.
            // Keying by id also lets a chip keep its slot when the sort order shifts.
            items(
                upcoming,
                key = { (dto, _) -> dto.id },
            ) { (dto, scheduledAt) ->
                ScheduledChip(
                    dto = dto,
                    scheduledAt = scheduledAt,
                    now = now,
                    onClick = { onOrderClick(dto.id) },
                )
            }
        }
    }
}

/**
 * Renders one tappable chip whose time pill changes wording and color as the pickup time
 * approaches. The customer name sits beside the pill.
 */
@Composable
private fun ScheduledChip(
    dto: OrderDto,
    scheduledAt: Instant,
    now: Instant,
    onClick: () -> Unit,
) {
    val locale = LocalStoreLocale.current
    // toMinutes truncates toward zero, so the count shifts the thresholds below. 29m59s left gives
    // 29, 30s overdue gives 0, and 30m30s left gives 30, which still takes the countdown branch.
    val minutesUntil = Duration.between(now, scheduledAt).toMinutes()
    val dueNowLabel = stringResource(R.string.upcoming_chip_due_now)
    val minutesLabel = stringResource(R.string.upcoming_chip_in_minutes, minutesUntil)

    // There are three bands. A count of zero or less shows the due-now label in error colors. A
    // count from 1 to 30 shows the minutes label in warning colors. Anything above 30, such as 45,
    // shows the absolute time from formatScheduledShort in the scheduled colors.
    val (label, timeColor, chipBg) =
        when {
            minutesUntil <= 0 ->
                Triple(
                    dueNowLabel,
                    errorDark,
                    statusLateBg,
                )

            minutesUntil <= 30 ->
                Triple(
                    minutesLabel,
                    warningStrong,
                    warningLight,
                )

            else ->
                Triple(
                    formatScheduledShort(scheduledAt, locale),
                    statusScheduled,
                    statusScheduledBg,
                )
        }

    // Outer shell is tappable; the time sub-label has its own pill background.
    Row(
        modifier =
            Modifier
                .bounceClick(onClick = onClick)
                .clip(Radius.pillShape)
                .background(surfaceInset)
                .border(1.dp, border, Radius.pillShape)
                .padding(start = Spacing.xs, top = Spacing.xs, end = Spacing.md, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(
            modifier =
                Modifier
                    .clip(Radius.pillShape)
                    .background(chipBg)
                    .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Icon(
                Icons.Default.CalendarMonth,
                null,
                modifier = Modifier.size(12.dp),
                tint = timeColor,
            )
            // The tnum feature asks for tabular digits, so the pill's width stays steady while the
            // countdown changes from second to second.
            Text(
                text = label,
                fontSize = FontSize.tag,
                fontWeight = FontWeight.Bold,
                color = timeColor,
                style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
            )
        }
        // A blank name falls back to the guest string. The 120dp cap with a single ellipsized line
        // keeps long names from stretching the chip.
        Text(
            text = dto.customerName.ifBlank { stringResource(R.string.upcoming_chip_guest) },
            fontSize = FontSize.caption,
            fontWeight = FontWeight.Medium,
            color = textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 120.dp),
        )
    }
}

/**
 * Compact pickup label for the imminent-orders chip strip.
 *
 * Today:    time only
 * Tomorrow: the `upcoming_tomorrow_short` label with the time
 * Else:     weekday followed by the time
 */
@Composable
private fun formatScheduledShort(
    instant: Instant,
    locale: StoreLocale,
): String {
    // All day arithmetic uses the store's time zone rather than the device's, so "today" matches
    // the store's calendar.
    val zone = locale.timezone
    val zoned = instant.atZone(zone)
    // Today is read from the wall clock at recomposition, not from the ticking now passed to the
    // chip. The two agree except within a second of midnight.
    val today = LocalDate.now(zone)
    val day = zoned.toLocalDate()
    // This counts calendar days, not 24-hour spans. An order at 00:10 seen at 23:50 the day before
    // gives 1, and any day before today gives a negative value, which falls to the weekday branch.
    val daysAway = ChronoUnit.DAYS.between(today, day)
    val time = zoned.format(locale.shortTimeFormatter())
    return when (daysAway) {
        0L -> time
        1L -> stringResource(R.string.upcoming_tomorrow_short, time)
        else -> "${locale.formatDayOfWeek(instant)} $time"
    }
}
