package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Manager approval of [action] (e.g. "unpair_device", "refund") by PIN. */
@Serializable
data class AuthorizeActionRequest(
    val pin: String,
    val action: String,
)
