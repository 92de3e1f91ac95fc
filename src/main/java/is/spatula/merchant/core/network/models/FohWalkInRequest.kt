/*
 * Serializable party payload in which the phone defaults to empty and the table to null when
 * omitted.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FohWalkInRequest(
    val customerName: String,
    val customerPhone: String = "",
    val partySize: Int,
    val tableId: String? = null,
)
