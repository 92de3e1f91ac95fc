/*
 * Draws the top bar of the order detail screen: an optional back tile, a title column that grows
 * to fill the free width, and action tiles for printing and status changes. The measured width
 * picks compact tags. Every action leaves through a callback, and the only state kept here is
 * whether the overflow menu is open. Busy flags gate the tiles: isUpdating disables the print and
 * overflow tiles, and each print flag disables its own tile and shows it as loading.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.textPrimary
import java.time.Instant

/**
 * The opt-in is required because FlowRow belongs to the experimental foundation layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailTopBarContent(
    order: OrderDto?,
    canChangeStatus: Boolean,
    isUpdating: Boolean,
    isPrinting: Boolean,
    isPrintingPrep: Boolean,
    prepDocketEnabled: Boolean,
    now: State<Instant>,
    onBack: (() -> Unit)?,
    onPrint: () -> Unit,
    onPrintPrep: () -> Unit,
    onChangeStatus: () -> Unit,
    onOverrideStatus: () -> Unit,
) {
    // BoxWithConstraints exposes the incoming maxWidth so the layout can choose compact mode from
    // the space actually available.
    BoxWithConstraints {
        // Widths under 420dp count as compact: a 400dp bar gives true and a 480dp bar gives false,
        // and the result goes to DetailTopBarTags.
        val compactTitle = maxWidth < 420.dp
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.cardPadding, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onBack removes the back tile entirely, so the title column starts right at
            // the padding edge.
            if (onBack != null) {
                DetailIconTile(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(id = R.string.order_detail_back),
                    onClick = onBack,
                    size = Sizes.detailBackTile,
                    iconSize = 18.dp,
                )
            }
            // weight(1f) gives the title column all the width left after the fixed-size tiles, so
            // a long name is ellipsized instead of pushing the tiles off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                if (order != null) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.tagGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                    ) {
                        // now.value is read during composition here, so each change of the clock
                        // state triggers a recomposition of the tags.
                        DetailTopBarTags(order, compactTitle, now.value)
                    }
                    Text(
                        text = order.customerName.ifBlank {
                            stringResource(id = R.string.order_detail_unknown_customer)
                        },
                        modifier = Modifier.padding(top = 2.dp),
                        color = textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.45).sp,
                        lineHeight = 27.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // With no order only a generic title shows, and the action tiles below are
                    // skipped as well because they are guarded by the same null check.
                    Text(
                        text = stringResource(id = R.string.order_detail_title),
                        color = textPrimary,
                        fontSize = FontSize.emphasis,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.3).sp,
                        lineHeight = 21.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (order != null) {
                // The prep docket tile is present only when the feature flag is on; it is disabled
                // during a status update or while a prep print is running.
                if (prepDocketEnabled) {
                    DetailIconTile(
                        icon = Icons.Default.RestaurantMenu,
                        contentDescription = stringResource(id = R.string.order_detail_print_prep),
                        onClick = onPrintPrep,
                        enabled = !isUpdating && !isPrintingPrep,
                        loading = isPrintingPrep,
                    )
                }
                // For a loaded order the receipt tile is always shown; it is disabled during a
                // status update and shows loading while a receipt print is running.
                DetailIconTile(
                    icon = Icons.Default.Print,
                    contentDescription = stringResource(id = R.string.order_detail_print_receipt),
                    onClick = onPrint,
                    enabled = !isUpdating && !isPrinting,
                    loading = isPrinting,
                )
                val canOverride = canOverrideCourierStatus(order)
                // The overflow tile appears only when at least one of its two menu entries will be
                // present, so the menu never opens empty.
                if (canOverride || canChangeStatus) {
                    // The Box gives the DropdownMenu an anchor at the overflow tile's position.
                    Box {
                        // remember keeps the expanded flag across recompositions; it is local to
                        // this composition and resets to closed when the tile leaves the
                        // composition.
                        var menuExpanded by remember { mutableStateOf(false) }
                        DetailIconTile(
                            icon = Icons.Default.MoreVert,
                            contentDescription = stringResource(id = R.string.order_detail_more_actions),
                            onClick = { menuExpanded = true },
                            enabled = !isUpdating,
                        )
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            if (canChangeStatus) {
                                // The menu is closed before the callback runs, so it is dismissed
                                // whatever the callback goes on to do.
                                DropdownMenuItem(
                                    text = { Text(stringResource(id = R.string.order_detail_change_status)) },
                                    onClick = {
                                        menuExpanded = false
                                        onChangeStatus()
                                    },
                                )
                            }
                            if (canOverride) {
                                // This item follows the same order as the status item: first
                                // collapse the menu, then call the override callback.
                                DropdownMenuItem(
                                    text = { Text(stringResource(id = R.string.order_detail_override_courier)) },
                                    onClick = {
                                        menuExpanded = false
                                        onOverrideStatus()
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
