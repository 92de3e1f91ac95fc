/*
 * Carries optional branding data: a name, light and dark logo URLs, and two color strings.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let deserialization succeed when any branding key is absent from the payload.
 */
@Serializable
data class PairBrandingDto(
    val brandName: String? = null,
    val logoUrl: String? = null,
    val logoDarkUrl: String? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
)
