/*
 * Serializable request body whose only field is an integer delayMinutes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RunningBehindRequest(
    val delayMinutes: Int,
)
