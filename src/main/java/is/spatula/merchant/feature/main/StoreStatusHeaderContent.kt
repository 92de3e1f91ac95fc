/*
 * Lays out the store status header as a column: a ShellHeader showing the store name and the
 * accepting, open, paused and updating flags, followed by a 1 dp divider in the theme border
 * colour. The values and callbacks handed to ShellHeader come straight from this function's
 * parameters, and the function keeps no state of its own.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border

@Composable
internal fun StoreStatusHeaderContent(
    storeName: String,
    isAcceptingOrders: Boolean,
    isCurrentlyOpen: Boolean,
    isPaused: Boolean,
    isUpdating: Boolean,
    onPauseClick: () -> Unit,
    onResume: () -> Unit,
    onToggleOpen: (Boolean) -> Unit,
    onOpenStatus: () -> Unit,
    onTestOrder: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, modifier = Modifier) {
        // statusBarsPadding keeps the header clear of the system status bar, and top and bottom
        // padding are both Spacing.sm plus Spacing.xxs so the header stays vertically balanced.
        ShellHeader(
            storeName = storeName,
            isAcceptingOrders = isAcceptingOrders,
            isCurrentlyOpen = isCurrentlyOpen,
            isPaused = isPaused,
            isUpdating = isUpdating,
            onPauseClick = onPauseClick,
            onResume = onResume,
            onToggleOpen = onToggleOpen,
            onOpenStatus = onOpenStatus,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(
                        start = Spacing.lg,
                        top = Spacing.sm + Spacing.xxs,
                        end = Spacing.md,
                        bottom = Spacing.sm + Spacing.xxs,
                    ),
        )
        // The divider is drawn after ShellHeader, so it sits directly beneath it.
        HorizontalDivider(thickness = 1.dp, color = border)
    }
}
