package `is`.spatula.merchant.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import `is`.spatula.merchant.core.network.models.UnreadChatDto

/**
 * Chat-message bubble overlay for [MainScreen].
 *
 * Shows the most recent of [visibleChats]: tapping it dismisses the chat
 * and opens it via [onOrderClickOpenChat]; dismissing it only dismisses
 * the chat in the [viewModel].
 */
@Composable
internal fun AnimatedVisibilityScope.MainScreenChatBubbles(
    visibleChats: List<UnreadChatDto>,
    viewModel: MainViewModel,
    onOrderClickOpenChat: (String) -> Unit,
) {
    // maxByOrNull returns null for an empty list, which shows no bubble. On equal createdAt the
    // first such chat in the list wins.
    val latestChat = visibleChats.maxByOrNull { it.createdAt }
    if (latestChat != null) {
        // totalCount covers all visible chats, not just the one shown. Both callbacks are keyed on
        // latestChat, so they follow a newer chat.
        ChatNotificationBubble(
            latestChat = latestChat,
            totalCount = visibleChats.size,
            onTap = remember(viewModel, latestChat, onOrderClickOpenChat) {
                {
                    viewModel.dismissChat(latestChat.orderId)
                    onOrderClickOpenChat(latestChat.orderId)
                }
            },
            onDismiss = remember(viewModel, latestChat) {
                { viewModel.dismissChat(latestChat.orderId) }
            },
        )
    }
}
