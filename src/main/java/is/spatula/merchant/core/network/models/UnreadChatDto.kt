package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** An order with customer messages staff have not read yet. */
@Serializable
data class UnreadChatDto(
    val orderId: String = "",
    val orderNumber: String? = null,
    val customerName: String? = null,
    val lastMessage: String? = null,
    val unreadCount: Int = 0,
    val createdAt: String = "",
)
