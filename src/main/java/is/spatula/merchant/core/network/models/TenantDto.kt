/*
 * Holds one tenant's identity, branding colors and logos, and support contacts as a
 * kotlinx.serialization data class.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the JSON omits any key.
 */
@Serializable
data class TenantDto(
    val id: String = "",
    val name: String = "",
    val brandName: String? = null,
    val logoUrl: String? = null,
    val logoDarkUrl: String? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val customDomain: String? = null,
    val supportEmail: String? = null,
    val supportPhone: String? = null,
)
