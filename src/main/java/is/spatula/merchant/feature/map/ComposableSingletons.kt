/*
 * Holds the map screen's reusable composable lambdas, each kept in a field of one object so every
 * lambda exists as a single instance. None of them reads or holds state; what they draw depends
 * only on string resources and theme values.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * Stateless composable lambdas used by the map screen: the retry button
 * content, the refresh icon and the card close icons.
 */
object `ComposableSingletons$MapScreenKt` {
        /**
         * The RowScope receiver means this must run inside a Row-based slot, where the refresh
         * icon, a Spacing.sm gap and the retry label are laid out left to right, all in white.
         */
        internal val `lambda-1`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            androidx.compose.foundation.layout.Spacer(Modifier.width(Spacing.sm))
            Text(
                text = stringResource(R.string.map_retry),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }

        /**
         * The refresh icon has no content description, so any accessible label has to come from
         * the element that hosts it.
         */
        internal val `lambda-2`: @Composable () -> Unit = {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(20.dp))
        }

        /**
         * A close icon with a localized description, tinted with the tertiary text colour.
         */
        internal val `lambda-3`: @Composable () -> Unit = {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.map_card_close), modifier = Modifier.size(20.dp), tint = textTertiary)
        }

        /**
         * Draws the same content as lambda-3, but as a separate field it is a separate instance.
         */
        internal val `lambda-4`: @Composable () -> Unit = {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.map_card_close), modifier = Modifier.size(20.dp), tint = textTertiary)
        }
}
