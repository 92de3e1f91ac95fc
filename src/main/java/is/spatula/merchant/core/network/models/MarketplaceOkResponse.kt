/*
 * Decodes a marketplace reply; defaults let absent keys parse, leaving ok false.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceOkResponse(
    val ok: Boolean = false,
    val readyForPickupAt: String? = null,
    val markedReadyAt: String? = null,
)
