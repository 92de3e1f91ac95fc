/*
 * Stores one set of end-of-day report inputs and replays them into recomposeEodReport on demand.
 * Because it is a Function2 of Composer and Int, any caller holding a composer can invoke it. The
 * report, date, print config, preset callbacks and status message captured at construction are
 * passed unchanged each time.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composer
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.preferences.EodPrintConfig
import java.time.LocalDate
import java.util.UUID
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class SettingsScreenLambda43(
    val `$eodReport`: EodReportDto?,
    val `$driverShiftsEnabled`: Boolean,
    val `$pickerDate`: LocalDate?,
    val `$showMarkUnknownConfirmation`: Boolean,
    val `$onPresetThisWeek`: Function0<Unit>,
    val `$onPresetLastWeek`: Function0<Unit>,
    val `$onPresetThisMonth`: Function0<Unit>,
    val `$onPresetLast30Days`: Function0<Unit>,
    val `$eodPrintConfig`: EodPrintConfig,
    val `$onEodPrinterToggled`: Function2<UUID, Boolean, Unit>,
    val `$printEnabled`: Boolean,
    val `$statusMessage`: String?,
    val `$onEodAction`: Function2<*, *, *>,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
      // The captured values go first, in declaration order, followed by the two stored Int fields,
      // then the composer and changedFlags supplied by the caller.
      recomposeEodReport(this.`$eodReport`, this.`$driverShiftsEnabled`, this.`$pickerDate`, this.`$showMarkUnknownConfirmation`, this.`$onPresetThisWeek`, this.`$onPresetLastWeek`, this.`$onPresetThisMonth`, this.`$onPresetLast30Days`, this.`$eodPrintConfig`, this.`$onEodPrinterToggled`, this.`$printEnabled`, this.`$statusMessage`, this.`$onEodAction`, this.`$changed`, this.`$changed1`, composer, changedFlags)
    }
  }
