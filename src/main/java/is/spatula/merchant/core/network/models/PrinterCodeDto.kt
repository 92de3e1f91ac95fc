/*
 * Serializable printer code holder; a missing printerCode field takes its default on decoding.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PrinterCodeDto(
    val printerCode: String = "",
)
