/*
 * Serializable request body whose optional order type is null when it is not given.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TestOrderRequest(
    val orderType: String? = null,
)
