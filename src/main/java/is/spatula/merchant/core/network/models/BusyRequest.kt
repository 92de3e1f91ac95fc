/*
 * Serializable request body whose only field is the integer extraMinutes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BusyRequest(val extraMinutes: Int)
