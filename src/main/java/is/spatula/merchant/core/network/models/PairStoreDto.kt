/*
 * Store details nested in a device pairing response, decoded with kotlinx.serialization.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Because each field has a default, missing JSON keys decode to empty strings or a null locale
 * instead of failing.
 */
@Serializable
data class PairStoreDto(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val tenantId: String = "",
    val locale: String? = null,
)
