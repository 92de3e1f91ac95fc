/*
 * Holds a store's per-mode order settings (pickup, delivery, dine-in) decoded by
 * kotlinx.serialization, and exposes one prep-time getter per mode. Each getter passes
 * resolvePrepTime the mode's nullable override, the shared defaultPrepTime and a fixed number.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreSettingsDto(
    val pickupEnabled: Boolean = true,
    val deliveryEnabled: Boolean = false,
    val dineInEnabled: Boolean = false,
    @SerialName("pickupDefaultPrepTime") val pickupPrepTimeOverride: Int? = null,
    @SerialName("deliveryDefaultPrepTime") val deliveryPrepTimeOverride: Int? = null,
    @SerialName("dineInDefaultPrepTime") val dineInPrepTimeOverride: Int? = null,
    val defaultPrepTime: Int? = null,
    val pickupPrepPresets: List<Int>? = null,
    val deliveryPrepPresets: List<Int>? = null,
    val dineInPrepPresets: List<Int>? = null,
    @SerialName("pickupMinimumOrder") val minimumPickupOrder: Int = 0,
    @SerialName("deliveryMinimumOrder") val minimumDeliveryOrder: Int = 0,
    val autoAcceptPickup: Boolean = false,
    val autoAcceptDelivery: Boolean = false,
    val autoAcceptDineIn: Boolean = false,
    @SerialName("notifSound") val notificationSound: String? = null,
    @SerialName("notifVolume") val notificationVolume: Int? = null,
    val autoAcceptTimeoutSeconds: Int? = null,
    val courierDefaultPrepTime: Int? = null,
    val courierPrepPerItemMinutes: Int? = null,
    val courierDispatchBufferMinutes: Int? = null,
    val courierTimedAllocationEnabled: Boolean? = null
) {
    /**
     * Pickup passes 20 as the fixed last argument.
     */
    fun getDefaultPickupPrepTime(): Int = resolvePrepTime(pickupPrepTimeOverride, defaultPrepTime, 20)

    /**
     * Only delivery passes 30 instead of 20.
     */
    fun getDefaultDeliveryPrepTime(): Int = resolvePrepTime(deliveryPrepTimeOverride, defaultPrepTime, 30)

    /**
     * Dine-in reuses pickup's fixed value of 20.
     */
    fun getDefaultDineInPrepTime(): Int = resolvePrepTime(dineInPrepTimeOverride, defaultPrepTime, 20)
}
