/*
 * Decodes a busy-state response; absent fields fall back to zero and null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BusyResponse(
    val busyExtraMinutes: Int = 0,
    val busyUntil: String? = null,
)
