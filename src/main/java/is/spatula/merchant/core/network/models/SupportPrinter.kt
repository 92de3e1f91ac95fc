/*
 * Serializable record of three strings; none has a default, so each must be present.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportPrinter(
    val name: String,
    val connection: String,
    val status: String,
)
