/*
 * Builds the body of a pause-store sheet in Compose, where a merchant picks which services to
 * pause, how long to pause, and an optional reason, and then confirms. Six remembered state
 * holders carry the selections. The click handlers keep the three duration choices (preset
 * minutes, until closing, custom minutes) from being active together. A live preview joins
 * reasonClause and formatBackAt into one of four customer-facing messages. On confirm,
 * computePauseUntil turns the same choices into an ISO-8601 instant string, which goes to onPause
 * together with the reason and the service keys. Both time helpers read closingTime with the same
 * hour:minute parsing in the store's timezone.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warning
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
fun PauseStoreContent(
    isSubmitting: Boolean,
    closingTime: String? = null,
    services: EnabledServices = EnabledServices(),
    onPause: (pausedUntilIso: String, reasonText: String?, pausedServices: List<String>?) -> Unit,
) {
    // The store locale supplies the timezone and Locale for both time calculations and for
    // formatting the preview time.
    val locale = LocalStoreLocale.current
    var selectedMinutes by remember { mutableStateOf<Int?>(null) }
    var untilEndOfDay by remember { mutableStateOf(false) }
    var customMinutesText by remember { mutableStateOf("") }
    var reasonText by remember { mutableStateOf("") }
    var allServices by remember { mutableStateOf(true) }
    var selectedServices by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Only services flagged on in EnabledServices become options, keyed "pickup", "delivery" and
    // "dine_in"; these keys are what onPause receives in pausedServices.
    val serviceOptions = remember(services) {
        buildList {
            if (services.pickup) add(ServiceOption("pickup", R.string.pause_service_pickup, Icons.Default.ShoppingBag))
            if (services.delivery) add(ServiceOption("delivery", R.string.pause_service_delivery, Icons.Default.LocalShipping))
            if (services.dineIn) add(ServiceOption("dine_in", R.string.pause_service_dine_in, Icons.Default.RestaurantMenu))
        }
    }

    // A duration must be chosen, at least one service must be covered, and no submit can be in
    // flight. Custom text "0" parses to 0 and fails the check, as does a digit string too long for
    // Int: toIntOrNull gives null, which becomes 0. Input "007" passes as 7.
    val canConfirm = (selectedMinutes != null || untilEndOfDay ||
        (customMinutesText.isNotEmpty() && (customMinutesText.toIntOrNull() ?: 0) > 0)) &&
        (allServices || selectedServices.isNotEmpty()) &&
        !isSubmitting

    Column {
        // With fill = false the options column takes only the height it needs, up to what is left,
        // and scrolls if it is taller. The preview and the button below it stay outside the scroll
        // area.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // With one or no enabled service the picker is hidden, so allServices stays true and
            // the whole store is paused.
            if (serviceOptions.size > 1) {
                Text(
                    text = stringResource(R.string.pause_what_label),
                    color = textSecondary,
                    fontSize = FontSize.body,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(Spacing.md))
                // Choosing "all" clears any individual picks, so switching back later starts from
                // an empty set.
                SelectionChip(
                    selected = allServices,
                    text = stringResource(R.string.pause_all_services),
                    onClick = {
                        allServices = true
                        selectedServices = emptySet()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(Spacing.sm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (option in serviceOptions) {
                        // While allServices is true, every service chip shows as unselected,
                        // whatever selectedServices holds.
                        val isSelected = !allServices && selectedServices.contains(option.key)
                        ServiceChip(
                            text = stringResource(option.labelRes),
                            icon = option.icon,
                            selected = isSelected,
                            onClick = {
                                allServices = false
                                selectedServices = if (selectedServices.contains(option.key)) {
                                    selectedServices - option.key
                                } else {
                                    selectedServices + option.key
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(Spacing.xxl))
            }

            Text(
                text = stringResource(R.string.pause_duration_label),
                color = textSecondary,
                fontSize = FontSize.body,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(Spacing.md))
            val orderingPauseOptions = listOf(
                10 to stringResource(R.string.pause_duration_10),
                20 to stringResource(R.string.pause_duration_20),
                30 to stringResource(R.string.pause_duration_30),
                60 to stringResource(R.string.pause_duration_60),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                for ((minutes, label) in orderingPauseOptions) {
                    // The extra !untilEndOfDay check keeps a preset from showing as selected
                    // alongside the end-of-day chip.
                    val isSelected = selectedMinutes == minutes && !untilEndOfDay
                    SelectionChip(
                        selected = isSelected,
                        text = label,
                        onClick = {
                            selectedMinutes = minutes
                            untilEndOfDay = false
                            customMinutesText = ""
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The end-of-day option exists only when a closing time is known; its label embeds the
            // raw closingTime string.
            if (!closingTime.isNullOrBlank()) {
                Spacer(Modifier.height(Spacing.sm))
                SelectionChip(
                    selected = untilEndOfDay,
                    text = stringResource(R.string.pause_until_end_of_day, closingTime),
                    onClick = {
                        untilEndOfDay = true
                        selectedMinutes = null
                        customMinutesText = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(Spacing.sm))
            OutlinedTextField(
                value = customMinutesText,
                onValueChange = { text ->
                    val filtered = text.filter { it.isDigit() }
                    customMinutesText = filtered
                    if (text.isNotEmpty()) {
                        selectedMinutes = null
                        untilEndOfDay = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pause_custom_minutes_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = Radius.buttonShape,
            )

            Spacer(Modifier.height(Spacing.xxl))
            Text(
                text = stringResource(R.string.pause_reason_label),
                color = textSecondary,
                fontSize = FontSize.body,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(Spacing.md))
            // reasonText stores the localized label itself, not a key. reasonClause compares it
            // against lowercase English phrases, so labels that do not match fall through to the
            // generic clause.
            val reasonOptions = listOf(
                stringResource(R.string.pause_reason_busy),
                stringResource(R.string.pause_reason_short_staffed),
                stringResource(R.string.pause_reason_equipment),
                stringResource(R.string.pause_reason_break),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // chunked(2) lays the four reasons out as two rows of two. The spacer below fills
                // the empty half of any row that has a single option, so chip widths stay equal.
                reasonOptions.chunked(2).forEach { rowOptions ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (option in rowOptions) {
                            SelectionChip(
                                selected = reasonText == option,
                                text = option,
                                onClick = { reasonText = if (reasonText == option) "" else option },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        if (rowOptions.size < 2) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            // The custom field shows blank while a preset reason is chosen. Typing replaces
            // reasonText, which deselects every reason chip unless the typed text equals a preset
            // label exactly.
            OutlinedTextField(
                value = if (reasonText in reasonOptions) "" else reasonText,
                onValueChange = { reasonText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pause_reason_custom_label)) },
                singleLine = true,
                shape = Radius.buttonShape,
            )
        }

        Spacer(Modifier.height(Spacing.lg))
        Text(
            text = stringResource(R.string.pause_customers_will_see),
            color = textTertiary,
            fontSize = FontSize.tag,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(Spacing.sm))
        // The preview is rebuilt on every recomposition from the current choices, so its time
        // moves with the clock.
        val previewMessage = buildCustomerPreviewMessage(
            reason = reasonText,
            selectedMinutes = selectedMinutes,
            untilEndOfDay = untilEndOfDay,
            customMinutes = customMinutesText.toIntOrNull(),
            closingTime = closingTime,
            timezone = locale.timezone,
            locale = locale.locale,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.chipShape)
                .background(warningLight)
                .padding(Spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A thin warning-coloured bar marks the preview as a quote.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(36.dp)
                    .clip(Radius.pillShape)
                    .background(warning)
            )
            Spacer(Modifier.width(Spacing.md))
            Text(
                text = "\"$previewMessage\"",
                color = warningStrong,
                fontSize = FontSize.caption,
                lineHeight = 18.sp,
            )
        }

        Spacer(Modifier.height(Spacing.lg))
        // The lambda reads the delegated state when it runs, so it sees the latest selections. It
        // is recreated only when closingTime, the locale or onPause change.
        val onConfirm = remember(closingTime, locale, onPause) {
            {
                val pausedUntilIso = computePauseUntil(
                    selectedMinutes = selectedMinutes,
                    untilEndOfDay = untilEndOfDay,
                    closingTime = closingTime,
                    customMinutes = customMinutesText.toIntOrNull(),
                    timezone = locale.timezone,
                )
                // A null result means no duration is set. The button is disabled in that case, so
                // this mainly guards the call.
                if (pausedUntilIso != null) {
                    // The reason goes out untrimmed and is an empty string when none was chosen,
                    // so null is never passed here.
                    val reason = reasonText
                    // null means every service is paused; otherwise the list holds the chosen keys
                    // in set iteration order.
                    val pausedServices = if (allServices) null else selectedServices.toList()
                    onPause(pausedUntilIso, reason, pausedServices)
                }
            }
        }
        SheetPrimaryButton(
            text = stringResource(R.string.pause_confirm),
            enabled = canConfirm,
            onClick = onConfirm,
        )
    }
}

/**
 * Renders a single-line, toggle-style chip whose fill, border, text colour and weight switch on
 * selected. softWrap = false with maxLines = 1 keeps labels on one line in the narrow equal-width
 * slots used above. heightIn enforces the touch-target minimum even for short labels.
 */
@Composable
private fun SelectionChip(
    selected: Boolean,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bg = if (selected) primary else surfaceInset
    val fg = if (selected) surfaceRaised else textPrimary
    val borderColor = if (selected) primary else border

    Box(
        modifier = modifier
            .bounceClick(pressedScale = 0.94f, onClick = onClick)
            .clip(Radius.chipShape)
            .background(bg)
            .border(1.dp, borderColor, Radius.chipShape)
            .heightIn(min = Sizes.touchTarget)
            .padding(horizontal = Spacing.md, vertical = Spacing.md),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = FontSize.body,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Renders a service toggle that stacks an icon above a smaller label, using the same colour scheme
 * as SelectionChip. The icon has no content description because the label text beside it already
 * names the service.
 */
@Composable
private fun ServiceChip(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bg = if (selected) primary else surfaceInset
    val fg = if (selected) surfaceRaised else textPrimary
    val borderColor = if (selected) primary else border

    Column(
        modifier = modifier
            .bounceClick(pressedScale = 0.94f, onClick = onClick)
            .clip(Radius.chipShape)
            .background(bg)
            .border(1.dp, borderColor, Radius.chipShape)
            .heightIn(min = Sizes.touchTarget)
            .padding(vertical = Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = fg,
        )
        Spacer(modifier = Modifier.height(Spacing.xs))
        Text(
            text = text,
            color = fg,
            fontSize = FontSize.tag,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Resolves the chosen duration to an absolute instant and returns Instant.toString(), an ISO-8601
 * UTC string ending in Z. End of day wins over minutes, then presets win over custom minutes.
 * Example: a 20-minute preset at 14:05Z gives "…T14:25:00Z". With closingTime "22:30" at 23:00
 * local time, today's 22:30 has passed, so the result is 22:30 tomorrow in the store zone,
 * expressed in UTC. Returns null when nothing valid is chosen.
 */
private fun computePauseUntil(
    selectedMinutes: Int?,
    untilEndOfDay: Boolean,
    closingTime: String?,
    customMinutes: Int?,
    timezone: ZoneId,
): String? {
    val now = Instant.now()
    if (untilEndOfDay && !closingTime.isNullOrBlank()) {
        // Expects closingTime as hour:minute. A non-numeric or missing part becomes 0, so "22:xx"
        // and "22" are read as 22:00.
        val parts = closingTime.split(":").map { it.toIntOrNull() ?: 0 }
        // Closing time is placed on today's date in the store timezone, not the device zone.
        // withHour and withMinute throw DateTimeException for values outside 0–23 and 0–59, such
        // as "25:00".
        val closingZoned = ZonedDateTime.now(timezone)
            .withHour(parts[0])
            .withMinute(parts.getOrElse(1) { 0 })
            .withSecond(0)
            .withNano(0)
        // A closing time that has already passed today means tomorrow's closing time
        val until = if (closingZoned.toInstant().isBefore(now)) {
            closingZoned.plusDays(1).toInstant()
        } else {
            closingZoned.toInstant()
        }
        return until.toString()
    }
    return when {
        selectedMinutes != null -> now.plus(selectedMinutes.toLong(), ChronoUnit.MINUTES).toString()
        // Custom minutes count only when positive, matching the canConfirm check.
        customMinutes != null && customMinutes > 0 -> now.plus(customMinutes.toLong(), ChronoUnit.MINUTES).toString()
        else -> null
    }
}

/**
 * Picks one of four message templates, depending on whether a reason clause and a back-at time are
 * each present. Example: reason "Busy" with a 20-minute preset uses the reason-and-time template,
 * while no reason and no duration uses the plain "paused, back soon" text. The reason is trimmed
 * first, so a whitespace-only custom reason counts as none.
 */
@Composable
private fun buildCustomerPreviewMessage(
    reason: String,
    selectedMinutes: Int?,
    untilEndOfDay: Boolean,
    customMinutes: Int?,
    closingTime: String?,
    timezone: ZoneId,
    locale: Locale = Locale.getDefault(),
): String {
    val backAt = formatBackAt(selectedMinutes, untilEndOfDay, customMinutes, closingTime, timezone, locale)
    val reasonLine = reason.trim().takeIf { it.isNotEmpty() }?.let { r -> reasonClause(r) }
    return when {
        reasonLine != null && backAt != null -> stringResource(R.string.pause_preview_reason_back_at, reasonLine, backAt)
        reasonLine != null -> stringResource(R.string.pause_preview_reason_soon, reasonLine)
        backAt != null -> stringResource(R.string.pause_preview_paused_back_at, backAt)
        else -> stringResource(R.string.pause_preview_paused_soon)
    }
}

@Composable
private fun reasonClause(reason: String): String {
    // Lowercasing with Locale.ROOT gives case-insensitive matching that does not depend on the
    // device locale. Any other text is wrapped in the generic clause verbatim.
    return when (reason.lowercase(Locale.ROOT)) {
        "short-staffed" -> stringResource(R.string.pause_reason_clause_short_staffed)
        "equipment issue" -> stringResource(R.string.pause_reason_clause_equipment)
        "busy" -> stringResource(R.string.pause_reason_clause_busy)
        "break" -> stringResource(R.string.pause_reason_clause_break)
        else -> stringResource(R.string.pause_reason_clause_other, reason)
    }
}

/**
 * Computes the same target time as computePauseUntil, but as a ZonedDateTime in the store zone,
 * for display. One difference: end of day with a blank closingTime yields null here, while
 * computePauseUntil would fall through to the minute choices. Each call reads the clock
 * separately, so the previewed time and the submitted instant can differ by the time that passes
 * before confirm.
 */
private fun formatBackAt(
    selectedMinutes: Int?,
    untilEndOfDay: Boolean,
    customMinutes: Int?,
    closingTime: String?,
    timezone: ZoneId,
    locale: Locale = Locale.getDefault(),
): String? {
    val now = ZonedDateTime.now(timezone)
    val target: ZonedDateTime? = when {
        untilEndOfDay && !closingTime.isNullOrBlank() -> {
            val parts = closingTime.split(":").map { it.toIntOrNull() ?: 0 }
            val t = now.withHour(parts.getOrElse(0) { 0 })
                .withMinute(parts.getOrElse(1) { 0 })
                .withSecond(0).withNano(0)
            // As in computePauseUntil, a closing time already past rolls over to the next day.
            if (t.isBefore(now)) t.plusDays(1) else t
        }
        // Minutes are considered only when end of day is off.
        !untilEndOfDay -> when {
            selectedMinutes != null -> now.plusMinutes(selectedMinutes.toLong())
            customMinutes != null && customMinutes > 0 -> now.plusMinutes(customMinutes.toLong())
            else -> null
        }
        else -> null
    }
    // FormatStyle.SHORT renders only hours and minutes in the store locale, for example "9:45 PM"
    // in US English, so a time that falls tomorrow looks the same as one today.
    return target?.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
}
