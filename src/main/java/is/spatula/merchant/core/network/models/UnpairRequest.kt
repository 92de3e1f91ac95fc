/*
 * Serializable wrapper around a single pin string, which has no default, so decoding fails if the
 * pin is absent.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UnpairRequest(val pin: String)
