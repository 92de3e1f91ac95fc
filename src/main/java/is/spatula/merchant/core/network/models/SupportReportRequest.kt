/*
 * Serializable report body that bundles the app version, device, checks, problems and printers;
 * note defaults to null, so it may be absent.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class SupportReportRequest(
    val appVersion: String,
    val device: SupportDevice,
    val checks: List<SupportCheck>,
    val problems: List<SupportProblem>,
    val printers: List<SupportPrinter>,
    val note: String? = null,
)
