/*
 * Turns plain status values and callbacks into five health rows in a fixed order, picking for each
 * row a status text, a level and, in some cases, an action label with its callback. Because it
 * reads string resources it must run inside composition. soundBannerText maps each sound issue to
 * title, detail and action resource ids; the sound row uses only the title and action. No power
 * row has an action, and every store row stays at OK level.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.health.DeviceHealth
import `is`.spatula.merchant.ui.components.HealthItem
import `is`.spatula.merchant.ui.components.HealthLevel
import `is`.spatula.merchant.ui.components.OrderAlertsProblem

/**
 * The five device-health rows (printers, internet, sound, power, store), each a [HealthItem] with its
 * status text, level and, where there is something to do, an action.
 */
@Composable
fun healthItems(
    printersDown: Int,
    onFixPrinter: () -> Unit,
    hasInternet: Boolean,
    onWifiSettings: () -> Unit,
    problem: OrderAlertsProblem?,
    onFixOrderAlerts: () -> Unit,
    issue: DeviceHealth.SoundIssue?,
    onFixSound: () -> Unit,
    onTestSound: () -> Unit,
    power: DeviceHealth.Power,
    isStoreOpen: Boolean,
    isWithinHours: Boolean,
    isPaused: Boolean,
    onOpenStore: () -> Unit,
): List<HealthItem> {
    // Only exactly 0 counts as healthy; any other value, negative included, falls to the problem
    // branch.
    val printers = if (printersDown == 0) {
        HealthItem(
            "printers", Icons.Default.Print, stringResource(R.string.health_printers),
            stringResource(R.string.health_printers_ok), HealthLevel.OK,
        )
    } else {
        // The count is passed twice, once to choose the plural form and once as the format
        // argument, so 3 picks the form for three and also prints "3".
        HealthItem(
            "printers", Icons.Default.Print, stringResource(R.string.health_printers),
            pluralStringResource(R.plurals.health_printers_down, printersDown, printersDown),
            HealthLevel.PROBLEM, stringResource(R.string.health_fix), onFixPrinter,
        )
    }

    val internet = if (hasInternet) {
        HealthItem(
            "internet", Icons.Default.Wifi, stringResource(R.string.health_internet),
            stringResource(R.string.health_internet_ok), HealthLevel.OK,
        )
    } else {
        HealthItem(
            "internet", Icons.Default.Wifi, stringResource(R.string.health_internet),
            stringResource(R.string.health_internet_down), HealthLevel.PROBLEM,
            stringResource(R.string.health_wifi_settings), onWifiSettings,
        )
    }

    // Branch order matters: an order-alerts problem hides any sound issue. NOT_SUPPORTED is
    // treated like no problem and falls through to the issue check.
    val sound = when {
        problem != null && problem != OrderAlertsProblem.NOT_SUPPORTED -> HealthItem(
            "sound", Icons.Default.VolumeUp, stringResource(R.string.health_sound),
            stringResource(R.string.health_sound_alerts_off), HealthLevel.PROBLEM,
            stringResource(R.string.health_fix), onFixOrderAlerts,
        )
        // Only VOLUME_LOW is downgraded to WARNING; the other three issues show as PROBLEM. All
        // four share the onFixSound callback.
        issue != null -> {
            val text = soundBannerText(issue)
            HealthItem(
                "sound", Icons.Default.VolumeUp, stringResource(R.string.health_sound),
                stringResource(text.title),
                if (issue == DeviceHealth.SoundIssue.VOLUME_LOW) HealthLevel.WARNING else HealthLevel.PROBLEM,
                stringResource(text.action), onFixSound,
            )
        }
        else -> HealthItem(
            "sound", Icons.Default.VolumeUp, stringResource(R.string.health_sound),
            stringResource(R.string.health_sound_ok), HealthLevel.OK,
            stringResource(R.string.health_test_sound), onTestSound,
        )
    }

    // As a when expression over the enum this must cover null and every PowerIssue, so adding an
    // issue value fails to compile until it gets a branch. The level rises from OK (none or
    // UNPLUGGED) to WARNING (LOW) to PROBLEM (CRITICAL); each text gets power.percent, e.g. 15 for
    // 15.
    val powerItem = when (power.issue) {
        null -> HealthItem(
            "power", Icons.Default.BatteryChargingFull, stringResource(R.string.health_power),
            stringResource(R.string.health_power_charging, power.percent), HealthLevel.OK,
        )
        DeviceHealth.PowerIssue.UNPLUGGED -> HealthItem(
            "power", Icons.Default.BatteryChargingFull, stringResource(R.string.health_power),
            stringResource(R.string.health_power_unplugged, power.percent), HealthLevel.OK,
        )
        DeviceHealth.PowerIssue.LOW -> HealthItem(
            "power", Icons.Default.BatteryChargingFull, stringResource(R.string.health_power),
            stringResource(R.string.problem_battery_low_title, power.percent), HealthLevel.WARNING,
        )
        DeviceHealth.PowerIssue.CRITICAL -> HealthItem(
            "power", Icons.Default.BatteryChargingFull, stringResource(R.string.health_power),
            stringResource(R.string.problem_battery_critical_title, power.percent), HealthLevel.PROBLEM,
        )
    }

    // Open takes precedence over paused: isPaused is only looked at when isStoreOpen is false. For
    // example, isStoreOpen false and isPaused true gives the paused text with a resume action.
    val store = when {
        isStoreOpen && isWithinHours -> HealthItem(
            "store", Icons.Default.Storefront, stringResource(R.string.health_store),
            stringResource(R.string.health_store_open), HealthLevel.OK,
        )
        // Open outside hours is still OK and offers no action.
        isStoreOpen -> HealthItem(
            "store", Icons.Default.Storefront, stringResource(R.string.health_store),
            stringResource(R.string.health_store_outside_hours), HealthLevel.OK,
        )
        // Paused and fully closed both call onOpenStore and differ only in text and action label.
        isPaused -> HealthItem(
            "store", Icons.Default.Storefront, stringResource(R.string.health_store),
            stringResource(R.string.health_store_paused), HealthLevel.OK,
            stringResource(R.string.health_store_resume), onOpenStore,
        )
        else -> HealthItem(
            "store", Icons.Default.Storefront, stringResource(R.string.health_store),
            stringResource(R.string.health_store_closed), HealthLevel.OK,
            stringResource(R.string.health_store_open_now), onOpenStore,
        )
    }

    // Rows come out in the order printers, internet, sound, power, store, whatever their levels.
    return listOf(printers, internet, sound, powerItem, store)
}

/**
 * Expression when over the enum, so every SoundIssue needs its own SoundText; a new issue value
 * will not compile without one.
 */
fun soundBannerText(issue: DeviceHealth.SoundIssue): SoundText =
    when (issue) {
        DeviceHealth.SoundIssue.DO_NOT_DISTURB ->
            SoundText(R.string.problem_dnd_title, R.string.problem_dnd_detail, R.string.problem_dnd_action)
        DeviceHealth.SoundIssue.SILENT_MODE ->
            SoundText(R.string.problem_silent_title, R.string.problem_silent_detail, R.string.problem_silent_action)
        DeviceHealth.SoundIssue.VOLUME_LOW ->
            SoundText(R.string.problem_volume_title, R.string.problem_volume_detail, R.string.problem_volume_action)
        DeviceHealth.SoundIssue.NOTIFICATIONS_OFF ->
            SoundText(R.string.problem_notifs_title, R.string.problem_notifs_detail, R.string.problem_notifs_action)
    }
