/*
 * Draws the custom "until" part of a pause picker: a label, then a row with a date field and a
 * time field. Each field shows the chosen value, formatted for the store's locale, or a prompt
 * when nothing is chosen yet. Tapping a field only sets the matching shared showDate or showTime
 * flag to true. Whoever holds that state reacts to it and resets it.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Keeps no state of its own. The two flags are MutableState objects passed in by the caller, so
 * writing them here recomposes the code that reads them.
 */
internal class DurationPickerContent(
    private val selection: PauseSelection,
    private val storeLocale: StoreLocale,
    private val showDate: MutableState<Boolean>,
    private val showTime: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The Spacing.md gap sits above the label and the Spacing.sm gap below it, which
            // spaces the label from earlier content and from the fields.
            Spacer(Modifier.height(Spacing.md))
            Text(
                text = stringResource(R.string.menu_custom_until_label),
                color = textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(Spacing.sm))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The date is formatted with the store locale. For example, in an English locale a
                // Tuesday the 5th of March reads "Tue, 5 Mar". With no date chosen, the prompt
                // resource is shown instead.
                val dateLabel =
                    selection.customDate
                        ?.format(DateTimeFormatter.ofPattern("EEE, d MMM", storeLocale.locale))
                        ?: stringResource(R.string.menu_custom_set_date)
                // True exactly when the label shows a formatted date rather than the prompt.
                val dateActive = selection.customDate != null
                // Both fields have weight 1f in the Row, so they split the width equally around
                // the Spacing.sm gap.
                CustomField(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.CalendarMonth,
                    text = dateLabel,
                    active = dateActive,
                    onClick = { showDate.value = true },
                )
                // A time alone has no date, so it is pinned to today's date on the device's
                // default clock and then given the store's zone before formatting. The clock value
                // is not shifted, except when it falls in a daylight-saving gap. With no time
                // chosen, the prompt resource is shown.
                val timeLabel =
                    selection.customTime
                        ?.atDate(LocalDate.now())
                        ?.atZone(storeLocale.timezone)
                        ?.format(storeLocale.shortTimeFormatter())
                        ?: stringResource(R.string.menu_custom_set_time)
                // Mirrors dateActive: true only when a time is chosen and shown.
                val timeActive = selection.customTime != null
                CustomField(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Schedule,
                    text = timeLabel,
                    active = timeActive,
                    onClick = { showTime.value = true },
                )
            }
        }
    }
}
