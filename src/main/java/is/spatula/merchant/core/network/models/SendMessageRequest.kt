/*
 * Serializable wrapper for a single message string, which is required because it has no default.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(val message: String)
