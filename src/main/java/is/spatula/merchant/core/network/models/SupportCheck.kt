/*
 * Serializable record of three non-null strings; decoding fails if any field is missing.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportCheck(
    val key: String,
    val level: String,
    val status: String,
)
