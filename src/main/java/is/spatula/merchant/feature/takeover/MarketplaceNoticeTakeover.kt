/*
 * Shows a full-screen alert for a marketplace order the platform has already settled, with
 * cancelled or auto-accepted wording chosen by `notice.cancelled`. A repeating alert sound starts
 * for each order id. The only way out is the acknowledge button, which stops all sound and then
 * hands the same notice back to `onAcknowledge`.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.feature.main.MainViewModel
import `is`.spatula.merchant.ui.components.SourceChannel
import `is`.spatula.merchant.ui.theme.darkBackground
import `is`.spatula.merchant.ui.theme.darkSurface80
import `is`.spatula.merchant.ui.theme.successStrong

/**
 * The platform settled a marketplace order without the merchant (cancelled it, or accepted it on
 * the store's behalf): one alert so the kitchen knows, put away with Got it.
 */
@Composable
fun MarketplaceNoticeTakeover(
    notice: MainViewModel.MarketplaceNotice,
    notificationSound: String,
    notificationVolume: Int,
    player: NotificationSoundPlayer,
    onAcknowledge: (MainViewModel.MarketplaceNotice) -> Unit,
) {
    val order = notice.order
    // Keyed on the order id, so recomposing the same notice doesn't restart the sound. A notice
    // for a different order disposes the old effect before it plays again.
    DisposableEffect(order.id) {
        player.playRepeating(notificationSound, notificationVolume)
        SoundPlayerDisposable(player)
    }
    // When the channel label is empty, the raw provider string is shown instead, so an
    // unrecognised provider still names itself.
    val provider = SourceChannel.from(order.provider).label.ifEmpty { order.provider }
    // Padding comes after the background, so the dark fill reaches the screen edges while the
    // content sits 24dp inside.
    Box(Modifier.fillMaxSize().background(darkBackground).padding(24.dp), contentAlignment = Alignment.Center) {
        // `widthIn` caps the width before `fillMaxWidth`, so on wide screens the column fills only
        // up to the cap and the Box centres it.
        Column(
            Modifier.widthIn(max = TAKEOVER_CONTENT_MAX_WIDTH).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both string resources take the same arguments in the same order: provider, then
            // display id.
            Text(
                stringResource(
                    if (notice.cancelled) R.string.takeover_notice_cancelled else R.string.takeover_notice_auto_accepted,
                    provider,
                    order.displayId,
                ),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            // A blank customer name falls back to the guest string. The total is formatted with
            // the store's locale, not the device's.
            Text(
                order.customerName.ifBlank { stringResource(R.string.takeover_guest) } + " \u00b7 " +
                    formatMoney(order.total, LocalStoreLocale.current),
                color = darkSurface80,
                fontSize = 18.sp,
            )
            // Sound stops at the tap, before the callback runs.
            TakeoverButton(
                stringResource(R.string.takeover_got_it),
                successStrong,
                { player.stopAll(); onAcknowledge(notice) },
                Modifier.fillMaxWidth(),
            )
        }
    }
}
