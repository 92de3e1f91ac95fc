package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Response returned when a device is paired. */
@Serializable
data class PairDeviceResponse(
    val token: String = "",
    val deviceId: String? = null,
    val deviceName: String? = null,
    val store: PairStoreDto? = null,
    val branding: PairBrandingDto? = null,
)
