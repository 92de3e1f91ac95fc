/*
 * Builds a serializable request body that sends fcmToken together with a platform string, which
 * defaults to "android".
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PushSubscribeRequest(
    val fcmToken: String,
    val platform: String = "android",
)
