package `is`.spatula.merchant.feature.settings

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.DriverShiftDto
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import `is`.spatula.merchant.core.preferences.BtPrintSpeedPreferences
import `is`.spatula.merchant.core.preferences.EodPrintConfig
import `is`.spatula.merchant.core.preferences.EodSection
import `is`.spatula.merchant.ui.components.ManagerPinDialog
import `is`.spatula.merchant.ui.components.ManagerPinResult
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

/** At this width the settings content may grow to the two-column cap. */
internal val SETTINGS_TWO_COL_MIN_WIDTH = 840.dp
internal val SETTINGS_TWO_COL_MAX_WIDTH = 1200.dp

/** Cap on a single column of settings content, so rows stay readable on tablets. */
internal val SETTINGS_MAX_WIDTH = 720.dp

/** From this width the list and the open section sit side by side. */
internal val SETTINGS_SPLIT_MIN_WIDTH = 720.dp
internal val SETTINGS_LIST_PANE_WIDTH = 320.dp

/** The screen's state as the section pieces read it. */
internal fun settingsScreenState(state: State<SettingsViewModel.UiState>): SettingsViewModel.UiState = state.value

// Section builders: SettingsScreen passes its current UiState; the pieces read it through a State.

internal fun accountSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { AccountSection(viewModel, rememberUpdatedState(state))() }

internal fun eodSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { EodReportSectionContent(viewModel, rememberUpdatedState(state))() }

internal fun servicesSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit = {
    ServicesSection(
        settings = state.settings,
        activeServiceTab = state.activeServiceTab,
        saving = state.isSaving,
        onServiceTabChange = viewModel::setServiceTab,
        onPrepTimeChange = viewModel::updatePrepTime,
        onMinimumOrderChange = viewModel::updateMinimumOrder,
        onAutoAcceptChange = viewModel::toggleAutoAccept,
    )
}

internal fun marketplaceSection(
    status: MarketplaceStoreStatusDto,
    viewModel: SettingsViewModel,
    state: SettingsViewModel.UiState,
): @Composable () -> Unit = { MarketplaceSectionContent(status, viewModel, rememberUpdatedState(state))() }

internal fun notifSoundSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { NotificationSoundContent(viewModel, rememberUpdatedState(state))() }

internal fun pushSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { PushNotificationsContent(viewModel, rememberUpdatedState(state))() }

internal fun driverShiftsSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { DriverShiftsContent(viewModel, rememberUpdatedState(state))() }

internal fun scheduledSection(viewModel: SettingsViewModel): @Composable () -> Unit = { ScheduledOrdersContent(viewModel)() }

internal fun kitchenSection(viewModel: SettingsViewModel): @Composable () -> Unit = { KitchenModeContent(viewModel)() }

internal fun sunmiSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { SunmiSection(viewModel, rememberUpdatedState(state))() }

internal fun printersSection(viewModel: SettingsViewModel, state: SettingsViewModel.UiState): @Composable () -> Unit =
    { SettingsScreenSectionsContent(viewModel, rememberUpdatedState(state)) }

internal fun btSpeedSection(viewModel: SettingsViewModel): @Composable () -> Unit = { BtPrintSpeedSectionContent(viewModel)() }

@Composable
internal fun diagnosticsSection(state: SettingsViewModel.UiState) {
    DiagnosticsSectionContent(rememberUpdatedState(state))()
}

/** Hands a chosen preset to the view model. */
internal fun BtPrintSpeedSetter(viewModel: SettingsViewModel): (BtPrintSpeedPreferences.Preset) -> Unit =
    viewModel::setBtPrintSpeed

/** "HH:mm" into hour and minute, each clamped to its range; anything unreadable counts as 0. */
internal fun parseHHmm(time: String): Pair<Int, Int> {
    val parts = time.split(":")
    val h = parts.getOrNull(0)?.trim()?.toIntOrNull()?.coerceIn(0, 23) ?: 0
    val m = parts.getOrNull(1)?.trim()?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    return h to m
}

/** A label with a switch; the section toggles and the printer options share it. */
@Composable
internal fun EodSectionToggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
    // The whole row toggles, so the label is the switch's name too.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = textPrimary, fontSize = FontSize.label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** A label and its value on one line. */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.xs)) {
        Text(label, color = textSecondary, fontSize = FontSize.label, modifier = Modifier.weight(1f))
        Text(value, color = textPrimary, fontSize = FontSize.label, fontWeight = FontWeight.Medium)
    }
}

/** A value with minus and plus buttons, stepping by [step] within [range]. */
@Composable
internal fun Stepper(label: String, value: Int, unit: String, step: Int, range: IntRange, enabled: Boolean, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = FontSize.label, modifier = Modifier.weight(1f))
        IconButton(onClick = { onChange((value - step).coerceIn(range)) }, enabled = enabled && value > range.first) {
            CopiesLessIcon()
        }
        Text("$value $unit", color = textPrimary, fontSize = FontSize.label, fontWeight = FontWeight.SemiBold)
        IconButton(onClick = { onChange((value + step).coerceIn(range)) }, enabled = enabled && value < range.last) {
            CopiesMoreIcon()
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = textPrimary, fontSize = FontSize.emphasis, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun AccountInfoSection(storeName: String, storeId: String?) {
    SettingsRowGroup {
        Column(Modifier.padding(Spacing.lg)) {
            InfoLine(stringResource(R.string.settings_account_store), storeName)
            InfoLine(stringResource(R.string.settings_account_store_id), storeId ?: "—")
        }
    }
}

@Composable
internal fun EodReportSection(
    eodReport: EodReportDto?,
    isSaving: Boolean,
    eodDate: LocalDate?,
    isEodLoading: Boolean,
    onEodPrevDay: () -> Unit,
    onEodNextDay: () -> Unit,
    onLoadEodReport: () -> Unit,
    onPrintEodReport: () -> Unit,
    printConfig: EodPrintConfig,
    onPrintConfigChange: (EodSection, Boolean) -> Unit,
    eodAutoPrintEnabled: Boolean,
    eodAutoPrintTime: String,
    onEodAutoPrintChange: (Boolean, String) -> Unit,
) {
    val money = LocalStoreLocale.current
    var showOptions by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // Day stepper: back any number of days, forward no further than today (a null date).
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onEodPrevDay, enabled = !isEodLoading) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.settings_eod_prev_day))
            }
            Text(
                eodDate?.toString() ?: stringResource(R.string.settings_eod_today),
                color = textPrimary, fontSize = FontSize.emphasis, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (isEodLoading) CircularProgressIndicator(Modifier.padding(end = Spacing.sm).size(18.dp), strokeWidth = 2.dp)
            IconButton(onClick = onEodNextDay, enabled = !isEodLoading && eodDate != null) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, stringResource(R.string.settings_eod_next_day))
            }
        }
        if (eodReport == null) {
            Text(stringResource(R.string.settings_eod_none), color = textTertiary, fontSize = FontSize.label)
            TextButton(onClick = onLoadEodReport) { Text(stringResource(R.string.settings_eod_reload)) }
        } else {
            SettingsRowGroup {
                Column(Modifier.padding(Spacing.lg)) {
                    InfoLine(stringResource(R.string.settings_eod_orders), eodReport.summary.totalOrders.toString())
                    InfoLine(stringResource(R.string.settings_eod_completed), eodReport.summary.completedOrders.toString())
                    InfoLine(stringResource(R.string.settings_eod_cancelled), eodReport.summary.cancelledOrders.toString())
                    HorizontalDivider(Modifier.padding(vertical = Spacing.xs))
                    InfoLine(stringResource(R.string.settings_eod_subtotal), money.formatMoney(eodReport.revenue.subtotal))
                    InfoLine(stringResource(R.string.settings_eod_tax), money.formatMoney(eodReport.revenue.tax))
                    InfoLine(stringResource(R.string.settings_eod_tips), money.formatMoney(eodReport.revenue.tips))
                    InfoLine(stringResource(R.string.settings_eod_net_total), money.formatMoney(eodReport.revenue.netTotal))
                    val breakdown = (eodReport.paymentBreakdown.entries + eodReport.orderTypeBreakdown.entries)
                    if (breakdown.isNotEmpty()) HorizontalDivider(Modifier.padding(vertical = Spacing.xs))
                    eodReport.paymentBreakdown.entries.sortedWith(EodBreakdownDescendingComparator()).forEach { (key, entry) ->
                        InfoLine("$key (${entry.count})", money.formatMoney(entry.total))
                    }
                    eodReport.orderTypeBreakdown.entries.sortedWith(EodBreakdownDescendingComparator()).forEach { (key, entry) ->
                        InfoLine("$key (${entry.count})", money.formatMoney(entry.total))
                    }
                    eodReport.topSellingItems.take(5).forEach { item ->
                        InfoLine("${item.quantity} × ${item.name}", money.formatMoney(item.revenue))
                    }
                    eodReport.busiestHour?.let {
                        InfoLine(stringResource(R.string.settings_eod_section_busiest_hour), "%02d:00 (%d)".format(it.hour, it.count))
                    }
                }
            }
        }
        Button(onClick = onPrintEodReport, enabled = !isSaving, modifier = Modifier.fillMaxWidth()) {
            EodReportSaveButtonContent(isSaving)
        }
        TextButton(onClick = { showOptions = !showOptions }) { Text(stringResource(R.string.settings_eod_options)) }
        AnimatedVisibility(visible = showOptions) {
            EodAutoPrintContent(printConfig, onPrintConfigChange, eodAutoPrintEnabled, eodAutoPrintTime, onEodAutoPrintChange)
                .run { invoke() }
        }
    }
}

private val SERVICE_TABS = listOf(
    "pickup" to R.string.settings_service_pickup,
    "delivery" to R.string.settings_service_delivery,
    "dineIn" to R.string.settings_service_dine_in,
)

/** Prep time, minimum order and auto-accept for the service on the active tab. */
@Composable
internal fun ServicesSection(
    settings: StoreSettingsDto?,
    activeServiceTab: String,
    saving: Boolean,
    onServiceTabChange: (String) -> Unit,
    onPrepTimeChange: (String, Int) -> Unit,
    onMinimumOrderChange: (String, Int) -> Unit,
    onAutoAcceptChange: (String, Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            SERVICE_TABS.forEach { (key, label) ->
                FilterChip(
                    selected = key == activeServiceTab,
                    onClick = { onServiceTabChange(key) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        if (settings == null) {
            Text(stringResource(R.string.error_failed_load_settings), color = textTertiary, fontSize = FontSize.label)
            return@Column
        }
        val prep = when (activeServiceTab) {
            "delivery" -> settings.getDefaultDeliveryPrepTime()
            "dineIn" -> settings.getDefaultDineInPrepTime()
            else -> settings.getDefaultPickupPrepTime()
        }
        Stepper(
            stringResource(R.string.settings_prep_time), prep, stringResource(R.string.settings_minutes_unit), 5, 5..120, !saving,
        ) { onPrepTimeChange(activeServiceTab, it) }
        // Dine-in takes no minimum order.
        if (activeServiceTab != "dineIn") {
            val cents = if (activeServiceTab == "delivery") settings.minimumDeliveryOrder else settings.minimumPickupOrder
            var text by remember(activeServiceTab, cents) { mutableStateOf("%.2f".format(Locale.ROOT, cents / 100.0)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text(stringResource(R.string.settings_minimum_order)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(Spacing.sm))
                val newCents = text.replace(',', '.').toDoubleOrNull()?.let { (it * 100).roundToInt() }
                TextButton(
                    onClick = { newCents?.let { onMinimumOrderChange(activeServiceTab, it) } },
                    enabled = !saving && newCents != null && newCents >= 0 && newCents != cents,
                ) { Text(stringResource(R.string.settings_save)) }
            }
        }
        val autoAccept = when (activeServiceTab) {
            "delivery" -> settings.autoAcceptDelivery
            "dineIn" -> settings.autoAcceptDineIn
            else -> settings.autoAcceptPickup
        }
        EodSectionToggle(stringResource(R.string.settings_auto_accept), autoAccept, { onAutoAcceptChange(activeServiceTab, it) }, !saving)
    }
}

@Composable
internal fun MarketplaceChannelSection(
    store: MarketplaceStoreStatusDto,
    togglingMarketplace: Boolean,
    onToggleMarketplace: (Boolean) -> Unit,
    marketplacePrepMinutes: Int?,
    savingMarketplacePrep: Boolean,
    onMarketplacePrepChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        EodSectionToggle(stringResource(R.string.settings_marketplace_online), store.online, onToggleMarketplace, !togglingMarketplace)
        store.pausedUntil?.takeIf { store.paused }?.let {
            Text(stringResource(R.string.settings_marketplace_paused_until, it), color = textSecondary, fontSize = FontSize.body)
        }
        if (marketplacePrepMinutes != null) {
            Stepper(
                stringResource(R.string.settings_prep_time), marketplacePrepMinutes, stringResource(R.string.settings_minutes_unit),
                5, 5..120, !savingMarketplacePrep, onMarketplacePrepChange,
            )
        }
    }
}

/** The alert tones the store can choose for new orders (keys the sound player knows). */
private val SOUND_OPTIONS = listOf(
    SoundOption("chime", R.string.settings_sound_chime),
    SoundOption("ringtone", R.string.settings_sound_ringtone),
    SoundOption("bounce", R.string.settings_sound_bounce),
    SoundOption("courier", R.string.settings_sound_courier),
    SoundOption("message", R.string.settings_sound_message),
)

@Composable
internal fun NotificationSoundSection(
    notificationSound: String,
    notificationVolume: Int,
    saving: Boolean,
    onSoundChanged: (String) -> Unit,
    onVolumeChanged: (Int) -> Unit,
    previewingSound: String?,
    onPreviewSound: (String) -> Unit,
    onStopPreview: () -> Unit,
) {
    // Leaving the section stops a preview that is still playing.
    DisposableEffect(Unit) { StopPreviewOnDispose(onStopPreview) }
    Column {
        SOUND_OPTIONS.forEach { option ->
            val label = stringResource(option.labelRes)
            Row(
                Modifier.fillMaxWidth().selectable(
                    option.key == notificationSound, enabled = !saving, role = Role.RadioButton, onClick = { onSoundChanged(option.key) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = option.key == notificationSound, onClick = null, enabled = !saving)
                Text(label, color = textPrimary, fontSize = FontSize.label, modifier = Modifier.weight(1f))
                IconButton(onClick = { onPreviewSound(option.key) }) {
                    NotificationSoundIconContent(previewingSound == option.key, label)
                }
            }
        }
        Spacer(Modifier.height(Spacing.sm))
        var volume by remember(notificationVolume) { mutableFloatStateOf(notificationVolume.toFloat()) }
        Text(stringResource(R.string.settings_sound_volume, volume.roundToInt()), color = textPrimary, fontSize = FontSize.label)
        // Saved once the drag ends, not on every step.
        Slider(
            value = volume,
            onValueChange = { volume = it },
            onValueChangeFinished = { onVolumeChanged(volume.roundToInt()) },
            valueRange = 0f..100f,
            enabled = !saving,
        )
    }
}

@Composable
internal fun PushNotificationsSection(pushSubscribed: Boolean, saving: Boolean, onTogglePush: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(
            stringResource(if (pushSubscribed) R.string.settings_push_on else R.string.settings_push_off),
            color = textSecondary, fontSize = FontSize.label,
        )
        Button(onClick = onTogglePush, enabled = !saving) { PushNotificationsButtonContent(saving, pushSubscribed)(this) }
    }
}

@Composable
internal fun DriverShiftsSection(driverShifts: List<DriverShiftDto>, isLoadingDriverShifts: Boolean, onRefresh: () -> Unit) {
    val money = LocalStoreLocale.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.settings_driver_shifts_today), color = textSecondary, fontSize = FontSize.label, modifier = Modifier.weight(1f))
            IconButton(onClick = onRefresh, enabled = !isLoadingDriverShifts) { DriverShiftsSectionContent(isLoadingDriverShifts) }
        }
        if (driverShifts.isEmpty()) {
            Text(stringResource(R.string.settings_driver_shifts_none), color = textTertiary, fontSize = FontSize.label)
        }
        driverShifts.forEach { d ->
            HorizontalDivider()
            Column(Modifier.padding(vertical = Spacing.sm)) {
                Text(d.name, color = textPrimary, fontSize = FontSize.label, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(
                        R.string.settings_driver_shift_line, d.deliveriesCompleted, money.formatMoney(d.cashCents),
                        money.formatMoney(d.cardCents), money.formatMoney(d.alreadyPaidCents),
                    ),
                    color = textSecondary, fontSize = FontSize.body,
                )
            }
        }
    }
}

@Composable
internal fun ScheduledOrdersSection(
    promoteMinutes: Int,
    lookaheadHours: Int,
    onPromoteMinutesChange: (Int) -> Unit,
    onLookaheadHoursChange: (Int) -> Unit,
) {
    Column {
        Stepper(stringResource(R.string.settings_scheduled_promote), promoteMinutes, stringResource(R.string.settings_minutes_unit), 5, 10..180, true, onPromoteMinutesChange)
        Stepper(stringResource(R.string.settings_scheduled_lookahead), lookaheadHours, stringResource(R.string.settings_hours_unit), 1, 1..24, true, onLookaheadHoursChange)
    }
}

@Composable
internal fun KitchenModeSection(enabled: Boolean, onEnabledChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        EodSectionToggle(stringResource(R.string.settings_kitchen_mode_title), enabled, onEnabledChange)
        Text(stringResource(R.string.settings_kitchen_mode_hint), color = textSecondary, fontSize = FontSize.body)
    }
}

@Composable
internal fun SunmiAddCard(modelHint: String?, paperWidthMm: Int, saving: Boolean, onAdd: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(
            stringResource(R.string.settings_sunmi_found, modelHint ?: stringResource(R.string.settings_builtin_name), paperWidthMm),
            color = textSecondary, fontSize = FontSize.label,
        )
        Button(onClick = onAdd, enabled = !saving) { Text(stringResource(R.string.settings_sunmi_add)) }
    }
}

@Composable
internal fun BtPrintSpeedSection(selectedPreset: BtPrintSpeedPreferences.Preset, onPresetSelected: (BtPrintSpeedPreferences.Preset) -> Unit) {
    Column {
        BtPrintSpeedPreferences.Preset.entries.forEach { preset ->
            Row(
                Modifier.fillMaxWidth().selectable(preset == selectedPreset, role = Role.RadioButton, onClick = { onPresetSelected(preset) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = preset == selectedPreset, onClick = null)
                Text(preset.name.lowercase().replaceFirstChar { it.titlecase() }, color = textPrimary, fontSize = FontSize.label)
            }
        }
        Text(stringResource(R.string.settings_bt_speed_hint), color = textSecondary, fontSize = FontSize.body)
    }
}

@Composable
internal fun AppInfoSection() {
    val context = LocalContext.current
    val info = remember(context) { runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull() }
    SettingsRowGroup {
        Column(Modifier.padding(Spacing.lg)) {
            InfoLine(stringResource(R.string.settings_app_version), info?.versionName ?: "—")
            InfoLine(stringResource(R.string.settings_app_device), "${Build.MANUFACTURER} ${Build.MODEL}")
            InfoLine(stringResource(R.string.settings_app_android), Build.VERSION.RELEASE ?: "—")
        }
    }
}

@Composable
internal fun DiagnosticsSection(store: StoreDto?, isPushSubscribed: Boolean) {
    SettingsRowGroup {
        Column(Modifier.padding(Spacing.lg)) {
            InfoLine(stringResource(R.string.settings_account_store_id), store?.id ?: "—")
            InfoLine(stringResource(R.string.settings_diag_timezone), store?.timezone ?: "—")
            InfoLine(stringResource(R.string.settings_diag_accepting), yesNo(store?.isAcceptingOrders == true))
            InfoLine(stringResource(R.string.settings_push_title), yesNo(isPushSubscribed))
        }
    }
}

@Composable
private fun yesNo(value: Boolean) = stringResource(if (value) R.string.settings_yes else R.string.settings_no)

/**
 * Unpairing asks for a manager PIN first; the PIN that passed is the one sent with the unpair.
 */
@Composable
internal fun UnpairSection(
    saving: Boolean,
    onVerifyManagerPin: suspend (String) -> ManagerPinResult,
    onConfirmUnpair: (String) -> Unit,
) {
    var asking by remember { mutableStateOf(false) }
    var lastPin by remember { mutableStateOf("") }
    SettingsTextRow(
        icon = Icons.Default.LinkOff,
        label = stringResource(R.string.settings_unpair),
        color = error,
        enabled = !saving,
        onClick = { asking = true },
    )
    ManagerPinDialog(
        visible = asking,
        title = stringResource(R.string.settings_unpair),
        body = stringResource(R.string.settings_unpair_body),
        onAuthorize = { pin -> lastPin = pin; onVerifyManagerPin(pin) },
        onAuthorized = {
            asking = false
            onConfirmUnpair(lastPin)
        },
        onCancel = { asking = false },
    )
}

private val TIPS = listOf(
    R.string.settings_tip_1,
    R.string.settings_tip_2,
    R.string.settings_tip_3,
    R.string.settings_tip_4,
)

/** A tip about the settings; it starts from the day of the year and steps on with "Next tip". */
@Composable
internal fun MerchantTipCard(tipIndex: Int?, onTipIndexChange: (Int) -> Unit, onDismiss: () -> Unit) {
    val index = (tipIndex ?: LocalDate.now().dayOfYear) % TIPS.size
    SettingsRowGroup {
        Row(Modifier.padding(start = Spacing.lg, top = Spacing.sm, end = Spacing.xs), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f).padding(top = Spacing.sm)) {
                Text(stringResource(R.string.settings_tip_title), color = textTertiary, fontSize = FontSize.tag, fontWeight = FontWeight.SemiBold)
                Text(stringResource(TIPS[index]), color = textPrimary, fontSize = FontSize.label)
                TextButton(onClick = { onTipIndexChange(index + 1) }) { Text(stringResource(R.string.settings_tip_next)) }
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, stringResource(R.string.settings_tip_dismiss)) }
        }
    }
}
