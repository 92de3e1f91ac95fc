/*
 * Freezes the inputs of a single printer card so recomposePrinterCard can be called again with
 * them. Invoking it with a Composer and an Int forwards the printer, its selected and expanded
 * state, prep docket mode, option toggles, action callbacks and summary slot. All of these are
 * passed exactly as captured.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composer
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

/**
 * printer and prepDocketMode are nullable and are passed on as they are, so handling a missing
 * printer or mode is left to recomposePrinterCard.
 */
class SettingsScreenLambda48(
    val `$printer`: PrinterDto?,
    val `$isSelected`: Boolean,
    val `$isExpanded`: Boolean,
    val `$prepDocketMode`: PrepDocketPreferences.Mode?,
    val `$onPrepDocketModeChange`: Function1<*, *>,
    val `$firstOption`: Boolean,
    val `$onFirstOptionChange`: Function1<*, *>,
    val `$secondOption`: Boolean,
    val `$onSecondOptionChange`: Function1<*, *>,
    val `$onPrinterChange`: Function1<*, *>,
    val `$onEdit`: Function0<Unit>,
    val `$onTest`: Function0<Unit>,
    val `$onForget`: Function0<Unit>,
    val `$summaryContent`: Function3<*, *, *, *>,
    val `$changed`: Int,
    val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
      recomposePrinterCard(this.`$printer`, this.`$isSelected`, this.`$isExpanded`, this.`$prepDocketMode`, this.`$onPrepDocketModeChange`, this.`$firstOption`, this.`$onFirstOptionChange`, this.`$secondOption`, this.`$onSecondOptionChange`, this.`$onPrinterChange`, this.`$onEdit`, this.`$onTest`, this.`$onForget`, this.`$summaryContent`, this.`$changed`, this.`$changed1`, composer, changedFlags)
    }
  }
