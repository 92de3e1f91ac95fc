/*
 * Serializable request body holding a status string and an optional reason that defaults to null
 * when not given.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FohStatusRequest(
    val status: String,
    val reason: String? = null,
)
