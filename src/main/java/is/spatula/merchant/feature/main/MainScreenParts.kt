package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.UnreadChatDto
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/** Room the phone's floating tab bar takes at the bottom; snackbars and chat bubbles sit above it. */
internal val BottomOverlayInset: Dp = 88.dp

/** Chat bubbles stay a card, not a banner, on wide screens. */
internal val ChatBubbleMaxWidth: Dp = 420.dp

/** The store header row under its divider; [StoreStatusHeaderContent] by the name the orders header uses. */
@Composable
internal fun OrdersPaneHeader(
    storeName: String,
    acceptingOrders: Boolean,
    isCurrentlyOpen: Boolean,
    isPaused: Boolean,
    isUpdating: Boolean,
    onShowPause: () -> Unit,
    onResume: () -> Unit,
    onCloseConfirm: (Boolean) -> Unit,
    onShowStatus: () -> Unit,
    onSendTest: () -> Unit,
) = StoreStatusHeaderContent(
    storeName = storeName,
    isAcceptingOrders = acceptingOrders,
    isCurrentlyOpen = isCurrentlyOpen,
    isPaused = isPaused,
    isUpdating = isUpdating,
    onPauseClick = onShowPause,
    onResume = onResume,
    onToggleOpen = onCloseConfirm,
    onOpenStatus = onShowStatus,
    onTestOrder = onSendTest,
)

/**
 * The wide shell: a rail with the store's pill, the tabs (Orders with its new-order badge) and the
 * shell's tools (insights, test order, app info), beside the tab's content. The Orders tab carries
 * [ordersHeader] above its list, which draws its own problem banners; the other tabs carry
 * [problemBanners].
 */
@Composable
internal fun LandscapeHome(
    uiState: MainViewModel.UiState,
    active: BottomTab,
    tabs: List<BottomTab>,
    onTab: (BottomTab) -> Unit,
    onInsights: () -> Unit,
    onSendTest: () -> Unit,
    onRequestPauseStore: () -> Unit,
    onResumeStore: () -> Unit,
    onRequestCloseStore: (Boolean) -> Unit,
    onChangeStatus: () -> Unit,
    onAppInfo: () -> Unit,
    ordersHeader: @Composable ColumnScope.() -> Unit,
    problemBanners: @Composable ColumnScope.() -> Unit,
    content: @Composable (BottomTab) -> Unit,
) {
    Row(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .width(Sizes.navRailWidth)
                .fillMaxHeight()
                .background(surfaceRaised)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(vertical = Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            StorePill(
                visual = storePillVisual(uiState.isAcceptingOrders, uiState.isCurrentlyOpen, uiState.isPaused && !uiState.closedUntilOpening),
                isLoading = uiState.isUpdating,
                onClick = onChangeStatus,
            )
            Spacer(Modifier.padding(top = Spacing.sm))
            tabs.forEach { tab ->
                RailItem(
                    icon = if (tab == active) tab.selectedIcon else tab.unselectedIcon,
                    label = stringResource(tab.labelRes),
                    selected = tab == active,
                    badge = if (tab == BottomTab.ORDERS) uiState.newOrderCount else 0,
                    onClick = { onTab(tab) },
                )
            }
            Spacer(Modifier.weight(1f))
            RailItem(Icons.Filled.Insights, stringResource(R.string.insights_title), false, 0, onInsights)
            RailItem(Icons.Filled.PlayArrow, stringResource(R.string.store_status_test_order), false, 0, onSendTest)
            RailItem(Icons.Filled.Info, stringResource(R.string.app_info_title), false, 0, onAppInfo)
        }
        Box(Modifier.fillMaxHeight().width(1.dp).background(border))
        Column(Modifier.weight(1f).fillMaxHeight()) {
            if (active == BottomTab.ORDERS) ordersHeader() else problemBanners()
            Box(Modifier.weight(1f).fillMaxWidth()) { content(active) }
        }
    }
}

/** One rail entry: icon over a short label, tinted when [selected], with a count badge. */
@Composable
private fun RailItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    badge: Int,
    onClick: () -> Unit,
) {
    val tint = if (selected) primary else textSecondary
    Column(
        modifier = Modifier
            .widthIn(min = Sizes.railItemWidth)
            .clip(Radius.controlShape)
            .bounceClick(onClick = onClick)
            .padding(vertical = Spacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
            if (badge > 0) CountBadge(badge, Modifier.align(Alignment.TopEnd).padding(start = Spacing.md))
        }
        Text(label, color = tint, fontSize = FontSize.micro, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

@Composable
private fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(Sizes.railBadge).clip(CircleShape).background(error),
        contentAlignment = Alignment.Center,
    ) {
        Text(count.coerceAtMost(99).toString(), color = surfaceRaised, fontSize = FontSize.micro, fontWeight = FontWeight.Bold)
    }
}

/** The phone's tab bar: a raised pill of the tabs, Orders with its new-order badge. */
@Composable
internal fun FloatingTabBar(
    tabs: List<BottomTab>,
    active: BottomTab,
    newOrderCount: Int,
    onTab: (BottomTab) -> Unit,
) {
    Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(Spacing.md), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.widthIn(max = Sizes.tabBarMaxWidth).fillMaxWidth(),
            shape = Radius.pillShape,
            color = surfaceRaised,
            shadowElevation = Elevation.sheet,
        ) {
            Row(Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xs), horizontalArrangement = Arrangement.SpaceEvenly) {
                tabs.forEach { tab ->
                    RailItem(
                        icon = if (tab == active) tab.selectedIcon else tab.unselectedIcon,
                        label = stringResource(tab.labelRes),
                        selected = tab == active,
                        badge = if (tab == BottomTab.ORDERS) newOrderCount else 0,
                        onClick = { onTab(tab) },
                    )
                }
            }
        }
    }
}

/**
 * The newest unread chat: who wrote and what, how many other chats wait ([totalCount]), a tap to
 * open it ([onTap]) and a close ([onDismiss]).
 */
@Composable
internal fun ChatNotificationBubble(
    latestChat: UnreadChatDto,
    totalCount: Int,
    onTap: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().bounceClick(onClick = onTap),
        shape = Radius.cardShape,
        color = surfaceRaised,
        shadowElevation = Elevation.sheet,
    ) {
        Row(
            modifier = Modifier.border(1.dp, border, Radius.cardShape).padding(start = Spacing.md, top = Spacing.sm, bottom = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    latestChat.customerName ?: stringResource(R.string.chat_bubble_order, latestChat.orderNumber ?: latestChat.orderId),
                    color = textPrimary,
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                latestChat.lastMessage?.let {
                    Text(it, color = textSecondary, fontSize = FontSize.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (totalCount > 1) {
                    Text(
                        pluralStringResource(R.plurals.chat_bubble_more, totalCount - 1, totalCount - 1),
                        color = primary,
                        fontSize = FontSize.caption,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Box(
                modifier = Modifier.size(Sizes.touchTarget).clip(CircleShape).bounceClick(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, stringResource(R.string.chat_bubble_dismiss), tint = textSecondary, modifier = Modifier.size(20.dp))
            }
        }
    }
}
