package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * A store printer. [ipAddress] holds the transport's address: an IP for network printers, a MAC
 * for Bluetooth ones, `usb:vvvv:pppp` for USB.
 */
@Serializable
data class PrinterDto(
    val id: String = "",
    val name: String = "",
    val connectionType: String = "network",
    val ipAddress: String = "",
    val port: Int = 9100,
    val paperWidth: Int = 80,
    val isActive: Boolean = true,
    val autoPrint: Boolean = false,
    val printCopies: Int = 1,
    val printReceipt: Boolean = true,
    val printKitchenTicket: Boolean = false,
    val receiptTemplateId: String? = null,
    val receiptTemplateIds: List<String> = emptyList(),
    val isDefault: Boolean = false,
    val createdAt: String? = null,
)
