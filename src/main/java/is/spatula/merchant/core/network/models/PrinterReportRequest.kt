/*
 * Serializable outcome report: a required success flag and an optional error, null unless
 * supplied.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PrinterReportRequest(
    val succeeded: Boolean,
    val error: String? = null,
)
