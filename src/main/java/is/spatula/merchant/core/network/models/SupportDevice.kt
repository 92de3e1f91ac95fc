/*
 * Serializable record of two required strings, with no defaults for either.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportDevice(
    val model: String,
    val android: String,
)
