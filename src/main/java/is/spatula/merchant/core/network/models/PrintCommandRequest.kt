/*
 * Serializable payload carrying one required command string, with no default value.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PrintCommandRequest(
    val command: String,
)
