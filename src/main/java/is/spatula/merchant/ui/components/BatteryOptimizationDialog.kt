/*
 * Shows a modal prompt asking the user to exempt the app from battery optimization, built from a
 * Material3 AlertDialog and a private bullet-row helper. The caller owns visibility through show
 * and reacts through two callbacks; the dialog keeps no state of its own. Tapping outside,
 * pressing back and the Not now button all go to onLater, and only the confirm button calls
 * onAllow. Colors, shapes and most font sizes come from the app theme; the orange icon tint and
 * the title and paragraph sizes are fixed here.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * The battery optimization prompt. Renders nothing unless [show] is true;
 * [onAllow] is the confirm action, [onLater] both dismisses and declines.
 */
@Composable
fun BatteryOptimizationDialog(
    show: Boolean,
    onAllow: () -> Unit,
    onLater: () -> Unit,
) {
    // Returning early means the AlertDialog is not composed at all while hidden, so the caller
    // must set show to false from its callbacks or the dialog stays on screen.
    if (!show) return

    // onDismissRequest shares onLater with the Not now button, so back presses and outside taps
    // count as declining rather than as a separate outcome.
    AlertDialog(
        onDismissRequest = onLater,
        icon = {
            Icon(
                Icons.Default.BatteryAlert,
                contentDescription = null,
                tint = Color(0xFFE65100),
                modifier = Modifier.size(28.dp),
            )
        },
        title = {
            Text(
                "Keep Spatula running",
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "Spatula needs to run continuously in the background to stay " +
                        "subscribed to your orders. You won't receive order tickets " +
                        "until this is enabled — and if Android stops Spatula " +
                        "overnight, you won't find out an order never arrived.",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // This spacer stacks with the Column's spacing and the first row's top padding, so
                // the paragraph sits 24.dp above the first bullet: 6 spacedBy, 6 spacer, 6
                // spacedBy and 6 row padding.
                Spacer(Modifier.height(6.dp))
                BatteryBulletRow("Food safety: tickets fail silently without this")
                BatteryBulletRow("Android decides — choose No restrictions")
            }
        },
        confirmButton = {
            Button(
                onClick = onAllow,
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = Color.White,
                ),
                shape = Radius.chipShape,
            ) {
                Text("Allow in Settings", fontWeight = FontWeight.SemiBold, fontSize = FontSize.body)
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                Text("Not now", color = textSecondary, fontSize = FontSize.body)
            }
        },
        shape = Radius.sheetShape,
        containerColor = surfaceRaised,
    )
}

/**
 * Draws one bullet line as a small dot, a 10.dp gap, then text that may wrap.
 */
@Composable
private fun BatteryBulletRow(text: String) {
    // Top alignment keeps the dot beside the first line of text when the text wraps to several
    // lines.
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // The 7.dp offset puts the 4.dp dot's centre 9.dp down, about half of the 18.sp line
        // height at the default font scale.
        Box(
            modifier = Modifier
                .padding(top = 7.dp)
                .size(4.dp)
                .clip(CircleShape)
                .background(textSecondary),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            color = textSecondary,
            fontSize = FontSize.body,
            lineHeight = 18.sp,
        )
    }
}
