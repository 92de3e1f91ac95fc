/*
 * Serializable request body carrying a required FCM token and a tenant id that has a fixed default
 * value.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FcmSubscribeRequest(
    val fcmToken: String,
    val tenantId: String = "spatula",
)
