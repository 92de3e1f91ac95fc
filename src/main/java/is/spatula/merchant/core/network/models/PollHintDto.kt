/*
 * Serializable hint whose three fields are all nullable and default to null when missing.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PollHintDto(
    val storeOpen: Boolean? = null,
    val nextPollMs: Long? = null,
    val reason: String? = null,
)
