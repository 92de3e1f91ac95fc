/*
 * Serializable request carrying an optional API version, which stays null unless a caller sets it.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EphemeralKeyRequest(
    val apiVersion: String? = null,
)
