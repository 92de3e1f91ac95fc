/*
 * Serializable body holding a pause-until string and an optional reason that defaults to null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PauseProductRequest(
    val pauseUntil: String,
    val reason: String? = null,
)
