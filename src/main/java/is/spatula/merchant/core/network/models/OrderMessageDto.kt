/*
 * Holds one order message decoded with kotlinx.serialization.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional, so absent keys decode to empty strings or null instead of
 * failing.
 */
@Serializable
data class OrderMessageDto(
    val id: String = "",
    val orderId: String = "",
    val senderType: String = "",
    val senderName: String? = null,
    val message: String = "",
    val readAt: String? = null,
    val createdAt: String = ""
)
