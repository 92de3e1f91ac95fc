/*
 * Builds the menu screen's composable lambdas once, as fields of a singleton object, so callers
 * can reuse the same instances rather than create new ones each time. Some fields wrap an INSTANCE
 * object with composableLambdaInstance and cast the result to the wanted function type. Others are
 * plain lambda literals that draw an icon or text using localized strings and theme colors. Fields
 * with a RowScope receiver can be passed wherever row content is expected, and the rest take no
 * receiver. The fields read no shared mutable state, so the order in which they are used does not
 * matter.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Primary
import `is`.spatula.merchant.ui.theme.TextSecondary
import `is`.spatula.merchant.ui.theme.TextTertiary

// Shared composable lambdas used by MenuScreen; the bodies not written here live in separate classes.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MenuScreenKt` {

    /**
     * Each wrapped field passes an integer key, a false flag and a singleton INSTANCE to
     * composableLambdaInstance, then casts the result to its function type. The casts are
     * unchecked, which is why the object suppresses that warning.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(70678722, false, `ComposableSingletons$MenuScreenKt$1`.INSTANCE) as @Composable RowScope.() -> Unit

    internal val `lambda-2`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1771796992, false, `ComposableSingletons$MenuScreenKt$12`.INSTANCE) as @Composable RowScope.() -> Unit

    /**
     * This field has no receiver, unlike lambda-1 and lambda-2, so it only fits slots typed as a
     * plain composable function.
     */
    internal val `lambda-3`: @Composable () -> Unit =
        composableLambdaInstance(-1340603396, false, `ComposableSingletons$MenuScreenKt$16`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-4`: @Composable () -> Unit =
        composableLambdaInstance(-114357605, false, `ComposableSingletons$MenuScreenKt$17`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-5`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-2144578567, false, `ComposableSingletons$MenuScreenKt$18`.INSTANCE) as @Composable RowScope.() -> Unit

    internal val `lambda-6`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1057753527, false, `ComposableSingletons$MenuScreenKt$19`.INSTANCE) as @Composable RowScope.() -> Unit

    internal val `lambda-7`: @Composable () -> Unit =
        composableLambdaInstance(-1177028429, false, `ComposableSingletons$MenuScreenKt$20`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-8`: @Composable () -> Unit =
        composableLambdaInstance(424137618, false, `ComposableSingletons$MenuScreenKt$21`.INSTANCE) as @Composable () -> Unit

    // Content of the retry button
    internal val `lambda-9`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            null,
            Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            stringResource(R.string.menu_retry),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The integer keys differ from one wrapped field to the next, so keep a new field's key
     * distinct as well.
     */
    internal val `lambda-10`: @Composable () -> Unit =
        composableLambdaInstance(-1498136152, false, `ComposableSingletons$MenuScreenKt$2`.INSTANCE) as @Composable () -> Unit

    /**
     * This icon gets a localized content description so screen readers announce it, whereas the
     * retry icon in lambda-9 passes null and is skipped as decorative.
     */
    internal val `lambda-11`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Search,
            contentDescription = stringResource(R.string.menu_search_content_desc),
            tint = TextTertiary,
        )
    }

    /**
     * The clear icon pairs with the search icon above and shares its TextTertiary tint, so both
     * read as the same muted weight.
     */
    internal val `lambda-12`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.menu_clear_search_content_desc),
            tint = TextTertiary,
        )
    }

    /**
     * The Done and Cancel labels come as two pairs; in this pair Done is drawn in Primary at the
     * default weight.
     */
    internal val `lambda-13`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.menu_dialog_done), color = Primary)
    }

    /**
     * This Cancel body is the same as lambda-16, but each is its own field, so changing one leaves
     * the other as it is.
     */
    internal val `lambda-14`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.menu_dialog_cancel), color = TextSecondary)
    }

    /**
     * Done here differs from lambda-13 only by its SemiBold weight.
     */
    internal val `lambda-15`: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.menu_dialog_done),
            color = Primary,
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val `lambda-16`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.menu_dialog_cancel), color = TextSecondary)
    }

    /**
     * SheetGrabber is called with no arguments, so every use of this field draws the same grabber.
     */
    internal val `lambda-17`: @Composable () -> Unit = {
        SheetGrabber()
    }

    /**
     * From here on the fields return to the wrapped form, each with its own key and INSTANCE.
     */
    internal val `lambda-18`: @Composable () -> Unit =
        composableLambdaInstance(1642245937, false, `ComposableSingletons$MenuScreenKt$10`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-19`: @Composable () -> Unit =
        composableLambdaInstance(-2025446153, false, `ComposableSingletons$MenuScreenKt$11`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-20`: @Composable () -> Unit =
        composableLambdaInstance(1756204518, false, `ComposableSingletons$MenuScreenKt$13`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-21`: @Composable () -> Unit =
        composableLambdaInstance(2019901543, false, `ComposableSingletons$MenuScreenKt$14`.INSTANCE) as @Composable () -> Unit

    internal val `lambda-22`: @Composable () -> Unit =
        composableLambdaInstance(390373600, false, `ComposableSingletons$MenuScreenKt$15`.INSTANCE) as @Composable () -> Unit
}
