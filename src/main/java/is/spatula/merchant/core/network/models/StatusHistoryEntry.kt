/*
 * Holds one status entry for kotlinx.serialization; fields missing from the input take the
 * defaults below.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StatusHistoryEntry(
    val status: String = "",
    val note: String? = null,
    val createdAt: String = "",
)
