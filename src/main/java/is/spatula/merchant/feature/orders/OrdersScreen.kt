package `is`.spatula.merchant.feature.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

// Centered pill hint shown as a list item on the DONE tab.
private val doneWindowHint: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the fill takes the pill shape, and padding comes after
        // background so the fill also covers the inset around the text.
        Text(
            stringResource(R.string.orders_done_window_hint),
            modifier = Modifier
                .clip(Radius.pillShape)
                .background(surfaceInset)
                .padding(horizontal = Spacing.md, vertical = Spacing.xs + Spacing.xxs),
            color = textSecondary,
            fontSize = FontSize.tag,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

/**
 * A top-level val, so this lambda is built once and the same instance is reused wherever the
 * placeholder is passed.
 */
private val searchPlaceholder: @Composable () -> Unit = {
    Text(
        stringResource(R.string.orders_search_detailed_hint),
        color = textTertiary,
        fontSize = FontSize.body,
    )
}

/**
 * Unlike the top-level vals here, each call builds a new lambda.
 */
@Composable
internal fun clearFiltersButtonContent(): @Composable () -> Unit = {
    ButtonContent {
        Text(stringResource(R.string.orders_filter_clear), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The RowScope receiver means the Icon, Spacer and Text sit side by side in the caller's Row. The
 * icon has no content description, so accessibility services read only the retry label.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White,
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.orders_retry), color = Color.White, fontWeight = FontWeight.SemiBold)
}
