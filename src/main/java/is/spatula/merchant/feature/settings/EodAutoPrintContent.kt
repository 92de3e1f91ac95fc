/*
 * Renders the end-of-day print settings: six section toggles, then an auto-print switch with hour
 * and minute fields that appear only while the switch is on. Section changes go straight to
 * onSectionChange, and their checked state always comes from printConfig. Auto-print state is
 * copied into local remembered state so the switch and fields respond at once. Every edit is then
 * reported through onAutoPrintChange with both the enabled flag and the full "%02d:%02d" time
 * string. The caller owns the stored values and passes them back in as constructor arguments.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.preferences.EodPrintConfig
import `is`.spatula.merchant.core.preferences.EodSection
import `is`.spatula.merchant.ui.theme.borderLight
import `is`.spatula.merchant.ui.theme.borderStrong
import `is`.spatula.merchant.ui.theme.success
import `is`.spatula.merchant.ui.theme.textMuted
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * The constructor values are read on each composition. printConfig drives the toggles, while
 * autoPrintEnabled and autoPrintTime only seed the local state further down.
 */
internal class EodAutoPrintContent(
    private val printConfig: EodPrintConfig,
    private val onSectionChange: (EodSection, Boolean) -> Unit,
    private val autoPrintEnabled: Boolean,
    private val autoPrintTime: String,
    private val onAutoPrintChange: (Boolean, String) -> Unit,
) {

    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called with such a
     * scope as receiver, for example from an AnimatedVisibility content lambda.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        Column {
            Spacer(modifier = Modifier.height(8.dp))

            // Sections
            Text(
                text = stringResource(R.string.settings_eod_sections_title),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = textPrimary,
            )
            // This hint sits directly under the title with no spacer; the 4.dp gap comes after it,
            // before the first toggle.
            Text(
                text = stringResource(R.string.settings_eod_sections_hint),
                style = MaterialTheme.typography.bodySmall,
                color = textTertiary,
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Each toggle reports only its own EodSection and the new value. Because checked is
            // read from printConfig, a toggle shows its new position only after the caller
            // supplies an updated config.
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_summary),
                checked = printConfig.summary,
                onCheckedChange = { onSectionChange(EodSection.Summary, it) },
            )
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_revenue),
                checked = printConfig.revenue,
                onCheckedChange = { onSectionChange(EodSection.Revenue, it) },
            )
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_payment),
                checked = printConfig.payment,
                onCheckedChange = { onSectionChange(EodSection.Payment, it) },
            )
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_order_types),
                checked = printConfig.orderTypes,
                onCheckedChange = { onSectionChange(EodSection.OrderTypes, it) },
            )
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_top_sellers),
                checked = printConfig.topSellers,
                onCheckedChange = { onSectionChange(EodSection.TopSellers, it) },
            )
            EodSectionToggle(
                label = stringResource(R.string.settings_eod_section_busiest_hour),
                checked = printConfig.busiestHour,
                onCheckedChange = { onSectionChange(EodSection.BusiestHour, it) },
            )

            // The divider and its 12.dp spacers separate the section list from the auto-print
            // controls.
            Spacer(modifier = Modifier.height(12.dp))
            HorizontalDivider(color = borderLight)
            Spacer(modifier = Modifier.height(12.dp))

            // Auto-print
            var autoPrintOn by remember(autoPrintEnabled) { mutableStateOf(autoPrintEnabled) }
            // Both local copies use their source parameter as the remember key. If the caller
            // passes a different autoPrintEnabled or autoPrintTime, the edited value is dropped
            // and restarts from the new one. Otherwise, edits survive recomposition.
            var timeValue by remember(autoPrintTime) { mutableStateOf(autoPrintTime) }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.settings_eod_auto_print),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = textPrimary,
                    )
                    // While enabled, the subtitle shows the current local time string, so it
                    // follows field edits before the caller responds.
                    Text(
                        text = if (autoPrintOn) {
                            stringResource(R.string.settings_eod_auto_print_on, timeValue)
                        } else {
                            stringResource(R.string.settings_eod_auto_print_off)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = textTertiary,
                    )
                }
                // The local flag is set before the callback, so the switch moves even if the
                // caller never passes a new autoPrintEnabled. The callback also receives the
                // current time so the caller can store both together.
                Switch(
                    checked = autoPrintOn,
                    onCheckedChange = {
                        autoPrintOn = it
                        onAutoPrintChange(it, timeValue)
                    },
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = success,
                        checkedThumbColor = Color.White,
                        checkedBorderColor = success,
                        uncheckedTrackColor = textMuted,
                        uncheckedThumbColor = Color.White,
                        uncheckedBorderColor = borderStrong,
                    ),
                )
            }

            // The time row is composed only while auto-print is on. Switching off hides it, but
            // timeValue keeps its last edit for when it is switched on again.
            if (autoPrintOn) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.settings_eod_time_label),
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // Hour : Minute split fields
                    val (h, m) = parseHHmm(timeValue)
                    // h and m are re-parsed from timeValue on every recomposition, and each field
                    // shows its part zero-padded. Input keeps only digits, takes the first two and
                    // clamps them to 0..23. For example, "25" becomes 23 and gives "23:mm", "7a"
                    // gives "07:mm", and an empty field fails toIntOrNull and becomes 0. The
                    // minute part m is reused unchanged. The callback passes the result together
                    // with the current enabled flag.
                    OutlinedTextField(
                        value = "%02d".format(h),
                        onValueChange = { raw ->
                            val digits = raw.filter { it.isDigit() }.take(2)
                            val parsedH = digits.toIntOrNull()?.coerceIn(0, 23) ?: 0
                            timeValue = "%02d:%02d".format(parsedH, m)
                            onAutoPrintChange(autoPrintOn, timeValue)
                        },
                        modifier = Modifier.width(64.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                    )
                    // The separator text is purely visual; the two fields hold the hour and minute
                    // as separate values, and only the combined timeValue is reported.
                    Text(
                        text = " : ",
                        style = MaterialTheme.typography.titleMedium,
                        color = textPrimary,
                    )
                    // The minute field follows the same rules, clamped to 0..59. For example, "75"
                    // gives "hh:59" and clearing the field gives "hh:00". The hour h from this
                    // composition is kept unchanged.
                    OutlinedTextField(
                        value = "%02d".format(m),
                        onValueChange = { raw ->
                            val digits = raw.filter { it.isDigit() }.take(2)
                            val parsedM = digits.toIntOrNull()?.coerceIn(0, 59) ?: 0
                            timeValue = "%02d:%02d".format(h, parsedM)
                            onAutoPrintChange(autoPrintOn, timeValue)
                        },
                        modifier = Modifier.width(64.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                    )
                }
                // A smaller spacer ties the hint to the time row above it, so it reads as part of
                // the same control.
                Spacer(modifier = Modifier.height(4.dp))
                // The hint is shown only inside the auto-print branch, so it disappears together
                // with the time fields.
                Text(
                    text = stringResource(R.string.settings_eod_time_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = textTertiary,
                )
            }
        }
    }
}
