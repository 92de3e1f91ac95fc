/*
 * Captures a full set of settings list arguments so the list can be drawn again later with
 * identical inputs. The object is itself a two-argument function of Composer and Int. Calling
 * invoke replays recomposeSettingsList with every captured value, followed by the composer and
 * flags given at call time. No field is changed after construction, so each replay sees the same
 * lists, callbacks and flags.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4
import kotlin.jvm.functions.Function6
import kotlin.jvm.functions.Function7

/**
 * The fields follow the order of recomposeSettingsList's parameters. The three trailing Ints are
 * forwarded as stored, separately from the changedFlags passed to invoke.
 */
class SettingsScreenLambda12(
    val `$items`: List<*>,
    val `$otherItems`: List<*>,
    val `$enabled`: Boolean,
    val `$text`: String?,
    val `$values`: Map<*, *>,
    val `$onPrimaryChange`: Function2<*, *, *>,
    val `$selection`: Set<*>,
    val `$onSelectionChange`: Function2<*, *, *>,
    val `$secondarySelection`: Set<*>,
    val `$onSecondarySelectionChange`: Function2<*, *, *>,
    val `$onItemAction`: Function7<*, *, *, *, *, *, *, *>,
    val `$onItemEvent`: Function4<*, *, *, *, *>,
    val `$itemContent`: Function6<*, *, *, *, *, *, *>,
    val `$onItemClick`: Function1<*, *>,
    val `$onEntryChange`: Function2<*, *, *>,
    val `$onEntryToggle`: Function1<*, *>,
    val `$showExtras`: Boolean,
    val `$onDismiss`: Function0<Unit>,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$defaults`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
      recomposeSettingsList(this.`$items`, this.`$otherItems`, this.`$enabled`, this.`$text`, this.`$values`, this.`$onPrimaryChange`, this.`$selection`, this.`$onSelectionChange`, this.`$secondarySelection`, this.`$onSecondarySelectionChange`, this.`$onItemAction`, this.`$onItemEvent`, this.`$itemContent`, this.`$onItemClick`, this.`$onEntryChange`, this.`$onEntryToggle`, this.`$showExtras`, this.`$onDismiss`, this.`$changed`, this.`$changed1`, this.`$defaults`, composer, changedFlags)
    }
  }
