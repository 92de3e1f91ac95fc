/*
 * Holds a serializable reply with one flag, reported, which takes the value true when the field is
 * absent.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PrinterReportResponse(
    val reported: Boolean = true,
)
