/*
 * Serializable request body carrying a single PIN string for verification.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPinRequest(val pin: String)
