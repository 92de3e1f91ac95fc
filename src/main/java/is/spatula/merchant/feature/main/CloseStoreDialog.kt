/*
 * Renders the close-store sheet. It turns the store's operating hours into reopen choices through
 * TradingHours and keeps the owner's pick in one CloseChoice state. On every recomposition,
 * reopenAt is worked out again from that state. The confirm button passes reopenAt to the caller,
 * and a date picker dialog writes a PickedDate back into the same state. The label helpers format
 * days and times in the store's own zone and locale, not the device's.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.hours.TradingHours
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import `is`.spatula.merchant.ui.components.SheetPrimaryButton
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Lets the owner choose when the store reopens: one of the upcoming openings,
 *  the first opening on or after a picked date, or a manual reopen.
 *  [onConfirm] gets the reopen instant, or null with `reopenUnknown` set for a
 *  manual reopen.
 *
 *  [preselectNext] starts on the first upcoming opening instead of the manual
 *  reopen. */
@Composable
fun CloseStoreContent(
    hours: List<OperatingHoursDto>,
    storeLocale: StoreLocale,
    onConfirm: (reopenAt: Instant?, reopenUnknown: Boolean) -> Unit,
    preselectNext: Boolean = false,
) {
    // Every conversion below uses the store's zone, so labels and openings match the store's wall
    // clock.
    val zone = storeLocale.timezone
    // Recomputed only when hours or the zone change, not on each recomposition.
    val openings = remember(hours, zone) { TradingHours.upcomingOpenings(hours, zone) }

    // Keyed on openings and preselectNext: if either changes, the owner's earlier pick is thrown
    // away and the initial choice is applied again. With no openings, or preselectNext false, it
    // starts as Manual.
    var choice by remember(openings, preselectNext) {
        mutableStateOf<CloseChoice>(
            openings.firstOrNull()?.takeIf { preselectNext }?.let { CloseChoice.Opening(it) } ?: CloseChoice.Manual,
        )
    }
    // Not keyed, so an open picker stays open even if the openings are recomputed.
    var pickingDate by remember { mutableStateOf(false) }
    // Null unless the current choice is a picked date.
    val pickedDate = (choice as? CloseChoice.PickedDate)?.date
    // A picked date reopens at the first opening on or after it.
    val pickedAt = pickedDate?.let { TradingHours.firstOpeningOnOrAfter(hours, zone, it) }
    // Null for Manual and whenever pickedAt is null; the confirm button then reports reopenUnknown
    // as true.
    val reopenAt = when (val c = choice) {
        is CloseChoice.Opening -> c.at
        is CloseChoice.PickedDate -> pickedAt
        CloseChoice.Manual -> null
    }

    // The options scroll; the confirm button stays below them.
    Column {
        // weight with fill = false lets the options shrink to their content but never grow past
        // the space left, so the spacer and button below always stay on screen.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Text(
                text = stringResource(R.string.close_store_dialog_body),
                color = textSecondary,
                lineHeight = 20.sp,
            )

            // With no upcoming openings no rows are shown at all, not even the pick-date and
            // manual rows. The choice then stays Manual.
            if (openings.isNotEmpty()) {
                Text(
                    text = stringResource(R.string.close_store_reopen_heading),
                    color = textSecondary,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = Spacing.sm),
                )
                openings.forEachIndexed { index, at ->
                    CloseOptionRow(
                        label = openingLabel(at, storeLocale),
                        // Only the first opening is marked as the next one.
                        sublabel = if (index == 0) stringResource(R.string.close_store_option_next) else null,
                        selected = choice == CloseChoice.Opening(at),
                        onClick = { choice = CloseChoice.Opening(at) },
                    )
                }
                // Tapping this row only opens the picker; the choice changes only when the picker
                // is confirmed. Once a picked date resolves to an opening, the label shows that
                // opening with its full date.
                CloseOptionRow(
                    label = pickedAt?.let { openingLabel(it, storeLocale, forceDate = true) }
                        ?: stringResource(R.string.close_store_option_pick_date),
                    sublabel = null,
                    selected = choice is CloseChoice.PickedDate,
                    onClick = { pickingDate = true },
                )
                // Selecting Manual leaves reopenAt null.
                CloseOptionRow(
                    label = stringResource(R.string.close_store_option_manual),
                    sublabel = null,
                    selected = choice == CloseChoice.Manual,
                    onClick = { choice = CloseChoice.Manual },
                )
            }
            }

            // Repeats the resolved reopen as day and time in the store's zone, or the manual
            // wording when reopenAt is null.
            val detail = reopenAt?.let { at ->
                val local = at.atZone(zone).toLocalDate()
                stringResource(
                    R.string.close_store_dialog_reopens,
                    dayLabel(local, storeLocale),
                    timeLabel(at, storeLocale),
                )
            } ?: stringResource(R.string.close_store_dialog_manual)
            Text(
                text = detail,
                color = textPrimary,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = Spacing.xs),
            )
        }

        // Sits outside the scrolling column, so it always separates the options from the button.
        Spacer(Modifier.height(Spacing.xl))
        // Always enabled: every choice is a valid answer.
        SheetPrimaryButton(
            text = stringResource(R.string.close_store_confirm),
            enabled = true,
            onClick = { onConfirm(reopenAt, reopenAt == null) },
        )
    }

    if (pickingDate) {
        // Today is taken in the store's zone, then expressed as midnight UTC to match the picker's
        // millis.
        val today = LocalDate.now(zone)
        // The date picker works in UTC days, so dates are compared at their UTC start.
        val focusZone = ZoneId.of("UTC")
        // Any day whose UTC start is at or after this value can be selected, so today can be
        // picked but yesterday cannot.
        val todayMillis = today.atStartOfDay(focusZone).toInstant().toEpochMilli()
        // Opens on the previously picked date, or on tomorrow if none was picked. The state lives
        // only while the dialog is shown, so reopening the picker starts from pickedDate again.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = (pickedDate ?: today.plusDays(1))
                .atStartOfDay(focusZone).toInstant().toEpochMilli(),
            selectableDates = object : SelectableDates {
                // Both sides are UTC midnights, so the comparison works on whole days.
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= todayMillis
            },
        )
        // Confirming with no selected date leaves the choice as it was; the dialog closes either
        // way.
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Turning the millis back in UTC keeps the calendar day the owner tapped,
                        // whatever the device's zone.
                        choice = CloseChoice.PickedDate(Instant.ofEpochMilli(it).atZone(focusZone).toLocalDate())
                    }
                    pickingDate = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { pickingDate = false }) { Text(stringResource(android.R.string.cancel)) }
            },
        ) {
            // The picker reads and writes the remembered state, which the confirm button reads.
            DatePicker(state = state)
        }
    }
}

/** One choice in the close dialog. */
@Composable
private fun CloseOptionRow(
    label: String,
    sublabel: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A minimum height keeps the row a usable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(
                color = if (selected) primary else surfaceInset,
                shape = Radius.controlShape,
            )
            .bounceClick(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the spare width, which pushes any sublabel to the end of the row.
        Text(
            text = label,
            color = if (selected) surfaceRaised else textPrimary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
        )
        // Only the first upcoming opening passes a sublabel.
        if (sublabel != null) {
            // On the selected background the sublabel is a dimmed surfaceRaised.
            Text(
                text = sublabel,
                color = if (selected) surfaceRaised.copy(alpha = 0.8f) else textSecondary,
                fontSize = 13.sp,
            )
        }
    }
}

/** Day and time of an opening. [forceDate] always includes the date. */
@Composable
private fun openingLabel(
    at: Instant,
    storeLocale: StoreLocale,
    forceDate: Boolean = false,
): String {
    // The day comes from the store's zone, so a late-evening opening is not labelled with the next
    // day as it would be in UTC.
    val local = at.atZone(storeLocale.timezone).toLocalDate()
    // The formatted string combines the day label and the time label.
    return stringResource(
        R.string.close_store_option_at,
        dayLabel(local, storeLocale, forceDate),
        timeLabel(at, storeLocale),
    )
}

/** The weekday name within the coming week, weekday and date beyond it or when
 *  [forceDate] is set. */
private fun dayLabel(
    date: LocalDate,
    storeLocale: StoreLocale,
    forceDate: Boolean = false,
): String {
    // Cutoff is a week after today in the store's zone. If today is Monday, dates from today
    // through Sunday show only the weekday. Next Monday and later also show day and month, and
    // forceDate shows them for any date.
    val pattern = if (date.isBefore(LocalDate.now(storeLocale.timezone).plusDays(7)) && !forceDate) {
        "EEEE"
    } else {
        "EEEE d MMM"
    }
    // Days are named in the store's locale.
    return DateTimeFormatter.ofPattern(pattern, storeLocale.locale).format(date)
}

/**
 * The instant is converted to a zoned time first, because the locale's short time style needs hour
 * fields that a bare Instant lacks.
 */
private fun timeLabel(at: Instant, storeLocale: StoreLocale): String =
    // Time in the store's locale and zone.
    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(storeLocale.locale)
        .format(at.atZone(storeLocale.timezone))
