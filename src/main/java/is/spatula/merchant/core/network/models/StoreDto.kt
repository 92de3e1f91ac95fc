/*
 * Holds one store's settings for kotlinx.serialization, with defaults standing in for any field
 * the payload leaves out.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode: location and money fields fall back
 * to Australian values, while the pause fields and logo stay null.
 */
@Serializable
data class StoreDto(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val tenantId: String = "",
    val country: String = "AU",
    val timezone: String = "Australia/Sydney",
    val currency: String = "AUD",
    val locale: String = "en-AU",
    val isAcceptingOrders: Boolean = true,
    val pauseUntil: String? = null,
    val pauseReason: String? = null,
    val autoAcceptOrders: Boolean = false,
    val logoUrl: String? = null,
)
