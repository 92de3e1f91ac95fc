package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * The accent is shared by usable step icons and highlighted breakdown amounts.
 */
private val CourierWash = Color(0xFF4338CA)

/**
 * The soft fill behind usable step buttons pairs with the accent tint.
 */
private val CourierAccentSoft = Color(0xFFEEF0FF)

@Composable
// Circular step button: 72 dp (56 dp when small). Soft accent fill and accent
// icon while usable, inset fill and dim icon otherwise. Bounces on press.
private fun StepButton(
    icon: ImageVector,
    description: String,
    usable: Boolean,
    small: Boolean,
    onClick: () -> Unit,
) {
    val size = if (small) 56.dp else 72.dp
    // The background comes after clip so the fill is drawn inside the circle. Swapped, the fill
    // would be a square.
    Box(
        Modifier
            .size(size)
            .bounceClick(enabled = usable, pressedScale = 0.9f, onClick = onClick)
            .clip(CircleShape)
            .background(if (usable) CourierAccentSoft else surfaceInset),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = description,
            tint = if (usable) CourierWash else textTertiary,
            modifier = Modifier.size(if (small) 26.dp else 30.dp),
        )
    }
}

@Composable
// One label/amount line of the payment breakdown.
private fun BreakdownRow(label: String, amount: String, compact: Boolean, accentAmount: Boolean = false) {
    // Strip trailing "·" separators and spaces from the label.
    val clean = label.trim().trimEnd('·', ' ')
    // The label takes the remaining width and ellipsises, so the amount keeps
    // its natural width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            clean, color = textSecondary, fontSize = if (compact) 11.sp else 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // This keeps at least 8 dp between label and amount even when the label is ellipsised.
        Spacer(Modifier.width(8.dp))
        // Tabular figures give every digit the same width, so amounts in stacked rows line up and
        // do not shift when values change.
        Text(
            amount,
            color = if (accentAmount) CourierWash else textPrimary,
            fontSize = if (compact) 11.sp else 14.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

@Composable
private fun PaymentError(message: String, compact: Boolean) {
    // There is no line limit, so long messages wrap. Full width makes the centred alignment span
    // the row.
    Text(
        message,
        color = error,
        fontSize = if (compact) 12.sp else 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = if (compact) 16.sp else 19.sp,
        modifier = Modifier.fillMaxWidth(),
    )
}
