/*
 * Serializable body pairing a size name with a required pause-until string.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PauseSizeRequest(
    val sizeName: String,
    val pauseUntil: String,
)
