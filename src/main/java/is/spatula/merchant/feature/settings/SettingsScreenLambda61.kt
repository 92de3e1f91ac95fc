/*
 * Keeps the arguments for the store settings section. When invoked with a Composer and an Int, it
 * calls recomposeStoreSettings with them, forwarding the nullable store settings and text
 * unchanged.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composer
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class SettingsScreenLambda61(
    val `$storeSettings`: StoreSettingsDto?,
    val `$text`: String?,
    val `$enabled`: Boolean,
    val `$onTextChange`: Function1<*, *>,
    val `$onFirstChange`: Function2<*, *, *>,
    val `$onSecondChange`: Function2<*, *, *>,
    val `$onThirdChange`: Function2<*, *, *>,
    val `$onToggle`: Function1<*, *>,
    val `$onSave`: Function0<Unit>,
    val `$changed`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
      // Unlike the other settings replays, only one stored Int field is forwarded before the
      // caller's composer and changedFlags.
      recomposeStoreSettings(this.`$storeSettings`, this.`$text`, this.`$enabled`, this.`$onTextChange`, this.`$onFirstChange`, this.`$onSecondChange`, this.`$onThirdChange`, this.`$onToggle`, this.`$onSave`, this.`$changed`, composer, changedFlags)
    }
  }
