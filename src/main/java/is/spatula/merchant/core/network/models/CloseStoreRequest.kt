/*
 * Request body that defaults to not accepting orders, with pauseUntil and pauseReason held as raw
 * JSON elements defaulting to JSON null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class CloseStoreRequest(
    val isAcceptingOrders: Boolean = false,
    val pauseUntil: JsonElement = JsonNull,
    val pauseReason: JsonElement = JsonNull,
)
