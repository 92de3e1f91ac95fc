package `is`.spatula.merchant

import androidx.compose.runtime.State

/**
 * Opens the OrderChat for a pending deep-link order id. No-op until the
 * device is paired and a staff member is logged in; the id is kept until
 * then and cleared once opened.
 */
internal suspend fun MainActivity.openChatOrderDeepLink(
    openOrder: (String, Boolean) -> Unit,
    pendingChatOrderId: State<String?>,
) {
    val orderId = pendingChatOrderId.value ?: return
    // Returns without clearing, so the id waits for pairing and staff login and a later call opens
    // it.
    if (!deviceAuth.isPaired || !staffPin.isLoggedIn) return
    openOrder(orderId, true)
    // Cleared only after openOrder so the chat opens once.
    chatDeepLinkOrderId.value = null
}
