/*
 * Holds a serializable request body of merchant ordering and notification settings, where every
 * setting is optional.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSettingsRequest(
    val pickupEnabled: Boolean? = null,
    val deliveryEnabled: Boolean? = null,
    val dineInEnabled: Boolean? = null,

    @SerialName("pickupDefaultPrepTime")
    val defaultPickupPrepTime: Int? = null,
    @SerialName("deliveryDefaultPrepTime")
    val defaultDeliveryPrepTime: Int? = null,
    @SerialName("dineInDefaultPrepTime")
    val defaultDineInPrepTime: Int? = null,

    @SerialName("pickupMinimumOrder")
    val minimumPickupOrder: Int? = null,
    @SerialName("deliveryMinimumOrder")
    val minimumDeliveryOrder: Int? = null,

    val autoAcceptPickup: Boolean? = null,
    val autoAcceptDelivery: Boolean? = null,
    val autoAcceptDineIn: Boolean? = null,

    @SerialName("notifSound")
    val notificationSound: String? = null,
    @SerialName("notifVolume")
    val notificationVolume: Int? = null,
    val autoAcceptTimeoutSeconds: Int? = null
)
