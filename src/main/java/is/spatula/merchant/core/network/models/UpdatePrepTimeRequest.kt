/*
 * Serializable request body carrying one required preparation time in minutes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePrepTimeRequest(
    val prepTimeMinutes: Int,
)
