/*
 * Holds one token string, serializable through kotlinx.serialization via the generated serializer.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DemoPairRequest(
    val token: String,
)
