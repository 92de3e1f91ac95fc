/*
 * Shows a ringing full-screen reminder for one order with three actions: reprint, put away for
 * later, or mark preparation started. The ringtone starts in an effect keyed on order.id. Each
 * button stops the player before it passes the order id to its callback, so the sound ends on any
 * choice.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.ui.theme.darkBackground
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.statusScheduled

/**
 * A scheduled order's prep time has come: the kitchen marks it started, reprints its docket, or
 * puts the reminder away. It rings until one of them is tapped.
 */
@Composable
fun PrepReminderTakeover(
    order: OrderDto,
    notificationSound: String,
    notificationVolume: Int,
    player: NotificationSoundPlayer,
    onMarkStarted: (String) -> Unit,
    onReprint: (String) -> Unit,
    onAcknowledge: (String) -> Unit,
) {
    // Keyed on order.id, so a new order shown in this slot starts the sound again, while
    // recompositions for the same order do not.
    LaunchedEffect(order.id) { player.playRepeating(notificationSound, notificationVolume) }
    PrepReminderSound(player)
    // The content sits at the top centre, inset 16 dp from the dark backdrop.
    Box(Modifier.fillMaxSize().background(darkBackground).padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = TAKEOVER_CONTENT_MAX_WIDTH).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title shares the statusScheduled colour with the start button, tying the
            // reminder to its main action.
            Text(stringResource(R.string.takeover_prep_reminder_title), color = statusScheduled, fontSize = 16.sp, fontWeight = FontWeight.Black)
            // Weight 1 lets the panel take the spare height and push the buttons to the bottom;
            // the wide layout is never used here.
            OrderPanel(order, null, compact = false, modifier = Modifier.weight(1f).fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The two secondary actions split one row in half.
                TakeoverButton(stringResource(R.string.takeover_reprint), darkSurface10, { player.stopAll(); onReprint(order.id) }, Modifier.weight(1f))
                TakeoverButton(stringResource(R.string.takeover_later), darkSurface10, { player.stopAll(); onAcknowledge(order.id) }, Modifier.weight(1f))
            }
            // The main action gets its own full-width row under the others.
            TakeoverButton(
                stringResource(R.string.takeover_start_preparing),
                statusScheduled,
                { player.stopAll(); onMarkStarted(order.id) },
                Modifier.fillMaxWidth(),
                textColor = Color.White,
            )
        }
    }
}
