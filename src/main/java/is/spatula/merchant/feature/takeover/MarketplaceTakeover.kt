/*
 * Shows a marketplace order waiting for a decision and lets the store accept it with a prep time,
 * deny it through a reason dialog, or close it. The chosen minutes and whether the deny dialog is
 * open are remembered against `order.id`, so a new order starts fresh. A repeating alert sound
 * runs from the moment an order appears, and the close, deny and accept buttons each stop all
 * sound first. Deny only opens the dialog; `onDeny` fires once a reason is confirmed. The item
 * list scrolls between a fixed header above and the prep and button rows below.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.MarketplaceReason
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.ui.components.SourceChannel
import `is`.spatula.merchant.ui.components.formatMinSec
import `is`.spatula.merchant.ui.components.rememberAutoAcceptSeconds
import `is`.spatula.merchant.ui.theme.darkBackground
import `is`.spatula.merchant.ui.theme.darkErrorRed
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface80
import `is`.spatula.merchant.ui.theme.successStrong

/**
 * A marketplace (Uber Eats, DoorDash) order waiting for the store: accept it with a prep time,
 * which prints its ticket, or deny it with a reason the platform passes on. [retryMessage] tells
 * why the last accept failed. The close button ([onSeen]) leaves it for the orders list.
 */
@Composable
fun MarketplaceTakeover(
    order: MarketplaceOrderDto,
    defaultPrepMinutes: Int,
    retryMessage: String?,
    notificationSound: String,
    notificationVolume: Int,
    player: NotificationSoundPlayer,
    onAccept: (String, Int) -> Unit,
    onDeny: (String, MarketplaceReason, String) -> Unit,
    onSeen: (String) -> Unit,
) {
    // Read once here and used for the total in both the header and the deny dialog.
    val locale = LocalStoreLocale.current
    val channel = SourceChannel.from(order.provider)
    // Keyed on the order and the default, so a new order or a changed default resets the choice.
    // The start value is clamped to 1..180: a default of 0 starts at 1, and 240 starts at 180.
    var minutes by remember(order.id, defaultPrepMinutes) { mutableIntStateOf(defaultPrepMinutes.coerceIn(1, 180)) }
    // Keyed on the order alone, so an open deny dialog closes when a different order replaces this
    // one.
    var showDeny by remember(order.id) { mutableStateOf(false) }
    val autoAcceptSeconds = rememberAutoAcceptSeconds(order)
    // Keyed on the order id, so the sound restarts only when a different order arrives; the
    // previous effect is disposed first.
    DisposableEffect(order.id) {
        player.playRepeating(notificationSound, notificationVolume)
        SoundPlayerDisposable(player)
    }
    Box(Modifier.fillMaxSize().background(darkBackground).padding(16.dp), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = TAKEOVER_CONTENT_MAX_WIDTH).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    channel.label.ifEmpty { order.provider },
                    color = channel.onBrand,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(channel.brand).padding(horizontal = 10.dp, vertical = 4.dp),
                )
                // Weight pushes the countdown and the close button to the row's end.
                Text(order.displayId, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                // The countdown appears only while `rememberAutoAcceptSeconds` gives a non-null
                // value.
                autoAcceptSeconds?.let {
                    Text(stringResource(R.string.takeover_auto_accept_in, formatMinSec(it)), color = darkSurface80, fontSize = 14.sp)
                }
                // Closing stops the sound and reports the order id, without accepting or denying
                // it.
                IconButton(onClick = { player.stopAll(); onSeen(order.id) }) {
                    Icon(Icons.Filled.Close, stringResource(R.string.takeover_later), tint = Color.White)
                }
            }
            Row {
                Text(order.customerName.ifBlank { stringResource(R.string.takeover_guest) }, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                Text(formatMoney(order.total, locale), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // Notes show only when present and not blank.
            order.orderNotes?.takeIf { it.isNotBlank() }?.let { OrderNoteBanner(it) }
            // Weight gives the item list whatever height is left, so a long order scrolls here
            // instead of pushing the prep and action rows off screen.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                order.items.forEach { line ->
                    Text("${line.quantity}\u00d7 ${line.name}", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // `listOfNotNull` drops only nulls. Modifiers "Extra cheese" with no
                    // instructions and allergy notes "Nuts" give "Extra cheese, Nuts", and a
                    // non-null blank note would still add an entry.
                    val extras = line.modifiers.map { it.name } + listOfNotNull(line.specialInstructions, line.allergyNotes)
                    if (extras.isNotEmpty()) Text(extras.joinToString(", "), color = darkSurface80, fontSize = 14.sp, modifier = Modifier.padding(start = 16.dp))
                }
            }
            // Shown just above the prep row only when a message is present.
            retryMessage?.let { Text(it, color = darkErrorRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.takeover_prep_time), color = darkSurface80, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Each tap or repeat lowers the time by one minute and never goes below 1: from 1
                // it stays at 1.
                HoldStepButton(Icons.Filled.Remove, stringResource(R.string.takeover_minus_five)) { minutes = (minutes - 1).coerceAtLeast(1) }
                Text(stringResource(R.string.takeover_minutes, minutes), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                // Raises by one minute and stops at 180, matching the clamp on the start value.
                HoldStepButton(Icons.Filled.Add, stringResource(R.string.takeover_plus_five)) { minutes = (minutes + 1).coerceAtMost(180) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Deny only stops the sound and opens the dialog; nothing is reported until a
                // reason is confirmed.
                TakeoverButton(stringResource(R.string.takeover_deny), rejectFill, { player.stopAll(); showDeny = true }, Modifier.weight(1f))
                // Accept passes the minutes shown at the moment of the tap. The accept button is
                // weighted twice as wide as deny.
                TakeoverButton(
                    stringResource(R.string.takeover_accept_minutes, minutes),
                    successStrong,
                    { player.stopAll(); onAccept(order.id, minutes) },
                    Modifier.weight(2f),
                )
            }
        }
        if (showDeny) {
            // Labels are resolved here because `stringResource` is composable and can't be called
            // inside the non-composable `onConfirm`.
            val labels = rejectReasons.associate { it.apiValue to stringResource(it.labelRes) }
            // The confirmed value is matched against reason codes case-insensitively, and an
            // unmatched value falls back to `OTHER`. The label lookup gives empty text for a value
            // that isn't among `rejectReasons`.
            RejectConfirm(
                count = 1,
                formattedTotal = formatMoney(order.total, locale),
                onConfirm = { value ->
                    showDeny = false
                    val reason = MarketplaceReason.entries.firstOrNull { it.code.equals(value, ignoreCase = true) } ?: MarketplaceReason.OTHER
                    onDeny(order.id, reason, labels[value].orEmpty())
                },
                onDismiss = { showDeny = false },
            )
        }
    }
}

/** A round minus/plus that steps once on tap and keeps stepping, faster, while held. */
@Composable
private fun HoldStepButton(icon: ImageVector, description: String, onStep: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // `pointerInput(Unit)` keeps its first gesture block for the button's lifetime. Reading the
    // step through this state lets that block call the latest `onStep` passed in, not the one
    // captured at first composition.
    val step = rememberUpdatedState(onStep)
    // A press is handed to `pressStep` together with the haptics, this composable's scope and the
    // current step holder.
    Box(
        Modifier.size(56.dp).clip(CircleShape).background(darkSurface10)
            .pointerInput(Unit) { detectTapGestures(onPress = { pressStep(it, haptics, scope, step) }) },
        contentAlignment = Alignment.Center,
    ) {
        // The description is the accessible label for the 28dp icon inside the 56dp circle.
        Icon(icon, description, tint = Color.White, modifier = Modifier.size(28.dp))
    }
}
