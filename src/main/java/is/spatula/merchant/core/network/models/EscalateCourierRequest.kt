/*
 * Serializable request body with an optional accepted cost in cents and an optional dispatch-time
 * string, both null by default.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EscalateCourierRequest(
    val acceptedCostCents: Int? = null,
    val dispatchAt: String? = null,
)
