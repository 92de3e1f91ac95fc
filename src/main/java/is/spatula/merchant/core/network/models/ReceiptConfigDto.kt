/*
 * Describes a receipt's layout settings as one serializable value, with one nested settings object
 * for each part of the receipt, plus an ordering list and a threshold.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that leaves out any key.
 * Only the taxBreakdown default passes true to its section constructor. sectionOrder starts empty
 * and bigOrderThreshold starts at zero.
 */
@Serializable
data class ReceiptConfigDto(
    val storeHeader: ReceiptStoreHeaderDto = ReceiptStoreHeaderDto(),
    val paymentMethod: ReceiptSectionDto = ReceiptSectionDto(),
    val time: ReceiptSectionDto = ReceiptSectionDto(),
    val driveTime: ReceiptSectionDto = ReceiptSectionDto(),
    val deliveryDirection: ReceiptSectionDto = ReceiptSectionDto(),
    val tableNumber: ReceiptSectionDto = ReceiptSectionDto(),
    val orderDetails: ReceiptSectionDto = ReceiptSectionDto(),
    val customerInfo: ReceiptSectionDto = ReceiptSectionDto(),
    val customerComment: ReceiptSectionDto = ReceiptSectionDto(),
    val items: ReceiptSectionDto = ReceiptSectionDto(),
    val taxBreakdown: ReceiptSectionDto = ReceiptSectionDto(true),
    val isPaid: ReceiptSectionDto = ReceiptSectionDto(),
    val customQr: ReceiptCustomQrDto = ReceiptCustomQrDto(),
    val footer: ReceiptFooterDto = ReceiptFooterDto(),
    val orderOnline: ReceiptSectionDto = ReceiptSectionDto(),
    val contactDetails: ReceiptContactDetailsDto = ReceiptContactDetailsDto(),
    val customInfoBox1: ReceiptCustomBoxDto = ReceiptCustomBoxDto(),
    val customInfoBox2: ReceiptCustomBoxDto = ReceiptCustomBoxDto(),
    val customInfoBox3: ReceiptCustomBoxDto = ReceiptCustomBoxDto(),
    val clientConfirmation: ReceiptSectionDto = ReceiptSectionDto(),
    val sectionOrder: List<String> = emptyList(),
    val bigOrderThreshold: Int = 0,
)
