/*
 * Draws one booking as a selectable card and turns booking and table status strings into the
 * colours and label of a status pill. BookingCard lays out a row: a fixed time column, a flexible
 * guest column, and a Pill whose ChipStyle comes from bookingStatusStyle. The screen's floor
 * reuses tableStatusStyle and Pill for its tiles and drawn tables. Both style functions read
 * string resources, so they are composable and run only inside composition. An unlisted status
 * falls to the last branch of its when, so a booking with no matching case shows as confirmed and
 * a table with a null status shows as available.
 */
package `is`.spatula.merchant.feature.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.BookingDto
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.accentSoft
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.statusCancelledBg
import `is`.spatula.merchant.ui.theme.statusDoneBg
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.statusLateBg
import `is`.spatula.merchant.ui.theme.statusNew
import `is`.spatula.merchant.ui.theme.statusNewBg
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.statusScheduledBg
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

/** One booking of the schedule: time, guest, party and table, and its status pill. */
@Composable
internal fun BookingCard(booking: BookingDto, selected: Boolean, onClick: () -> Unit) {
    // Selection changes both the fill and the border width and colour. Clip comes before
    // background so the fill follows the card shape. The click modifier comes before padding, so
    // the padded area also takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(if (selected) accentSoft else surfaceRaised)
            .border(if (selected) BorderWidthAccent else BorderWidthHairline, if (selected) accent else border, Radius.cardShape)
            .bounceClick(onClick = onClick)
            .padding(Spacing.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The fixed 56dp width gives every card's time column the same width, so guest names start
        // at the same x in every card whatever the time text is.
        Column(Modifier.width(56.dp)) {
            Text(booking.bookingTime, fontSize = FontSize.emphasis, fontWeight = FontWeight.Bold, color = textPrimary)
            // The end of seating appears only when the booking has one; otherwise the column holds
            // the start time alone.
            booking.seatingEndTime?.let { Text(it, fontSize = FontSize.caption, color = textTertiary) }
        }
        // Weight 1f gives this column all width left between the time column and the pill, so a
        // long name is ellipsized rather than pushing the pill out.
        Column(Modifier.weight(1f)) {
            Text(
                text = booking.customerName ?: stringResource(R.string.bookings_guest),
                fontSize = FontSize.label,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The party size is passed twice: once to pick the plural form and once as the format
            // argument. For example, 1 picks the singular form and 6 the plural. The table name,
            // or the no-table text, follows after a dot.
            Text(
                text = pluralStringResource(R.plurals.bookings_party_size, booking.partySize, booking.partySize) + " · " +
                    (booking.tableName ?: stringResource(R.string.bookings_no_table)),
                fontSize = FontSize.caption,
                color = textSecondary,
            )
            // Requests are cut to one line here; BookingDetail shows them in full.
            booking.specialRequests?.let {
                Text(it, fontSize = FontSize.caption, color = textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Any status bookingStatusStyle doesn't list, "confirmed" included, gets the confirmed
        // colours and label.
        Pill(bookingStatusStyle(booking.status))
    }
}

/** The pill colours and label of a booking status. */
@Composable
internal fun bookingStatusStyle(status: String): ChipStyle = when (status) {
    "pending" -> ChipStyle(statusNewBg, statusNew, stringResource(R.string.bookings_status_pending))
    "seated" -> ChipStyle(successSubtle, successInk, stringResource(R.string.bookings_status_seated))
    "completed" -> ChipStyle(statusDoneBg, textSecondary, stringResource(R.string.bookings_status_completed))
    "cancelled" -> ChipStyle(statusCancelledBg, errorDark, stringResource(R.string.bookings_status_cancelled))
    "no_show" -> ChipStyle(statusLateBg, statusLate, stringResource(R.string.bookings_status_no_show))
    else -> ChipStyle(statusScheduledBg, statusScheduled, stringResource(R.string.bookings_status_confirmed))
}

/** The pill colours and label of a table's occupancy. */
@Composable
internal fun tableStatusStyle(status: String?): ChipStyle = when (status) {
    "occupied" -> ChipStyle(statusLateBg, statusLate, stringResource(R.string.bookings_table_occupied))
    "reserved" -> ChipStyle(statusScheduledBg, statusScheduled, stringResource(R.string.bookings_table_reserved))
    else -> ChipStyle(successSubtle, successInk, stringResource(R.string.bookings_table_available))
}

/**
 * Shows a ChipStyle's label on its background, in the pill shape. Clip, then background, then
 * padding, so the colour fills the padding and is rounded at the ends.
 */
@Composable
internal fun Pill(style: ChipStyle, modifier: Modifier = Modifier) {
    Text(
        text = style.label,
        modifier = modifier
            .clip(Radius.pillShape)
            .background(style.bg)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
        color = style.fg,
        fontSize = FontSize.tag,
        fontWeight = FontWeight.SemiBold,
    )
}
