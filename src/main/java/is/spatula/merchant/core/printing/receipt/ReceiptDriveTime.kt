package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/** Drive-time information for a receipt. */
@Serializable
data class ReceiptDriveTime(
    val minutes: Int = 0,
    val leaveBy: String? = null,
    val driverEta: String? = null,
    val asOf: String? = null,
)
