package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.statusCancelled

/** Minimum height for a tag chip. */
private val TagChipHeight = 0.dp

/** Pill badge marking an order as cancelled or as having a failed payment. */
@Composable
fun CancellationBadge(order: OrderDto) {
    // Any status other than "cancelled" gets the payment-failed label, so the caller must show
    // this badge only for those two cases.
    val label = when (order.status) {
        "cancelled" -> androidx.compose.ui.res.stringResource(R.string.order_badge_cancelled)
        else -> androidx.compose.ui.res.stringResource(R.string.order_badge_payment_failed)
    }
    // Clip comes before background so the fill takes the pill shape; swapping them paints a square
    // behind the rounded clip.
    Box(
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .clip(Radius.pillShape)
            .background(statusCancelled)
            .padding(horizontal = Spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        // White text relies on the statusCancelled fill for contrast.
        Text(
            text = label,
            color = Color.White,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.5).sp,
            lineHeight = 13.sp,
            onTextLayout = overflowProbe("cancelled badge"),
        )
    }
}
