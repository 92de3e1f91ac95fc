package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * Template describing which sections appear on the outgoing receipt and how. One named
 * [TemplateSection] per receipt section.
 */
@Serializable
data class ReceiptTemplate(
    val cancelledBanner: TemplateSection = TemplateSection(),
    val scheduledBanner: TemplateSection = TemplateSection(),
    val bigOrderBanner: TemplateSection = TemplateSection(),
    val logo: TemplateSection = TemplateSection(false),
    val storeHeader: TemplateSection = TemplateSection(fontSize = 18),
    val orderType: TemplateSection = TemplateSection(),
    val pickupToken: TemplateSection = TemplateSection(),
    val customerCallout: TemplateSection = TemplateSection(),
    val paymentMethod: TemplateSection = TemplateSection(),
    val time: TemplateSection = TemplateSection(),
    val driveTime: TemplateSection = TemplateSection(),
    val deliveryDirection: TemplateSection = TemplateSection(),
    val tableNumber: TemplateSection = TemplateSection(),
    val orderDetails: TemplateSection = TemplateSection(),
    val customerInfo: TemplateSection = TemplateSection(),
    val customerComment: TemplateSection = TemplateSection(),
    val items: TemplateSection = TemplateSection(),
    val cartTotal: TemplateSection = TemplateSection(),
    val isPaid: TemplateSection = TemplateSection(),
    val customQr: TemplateSection = TemplateSection(false),
    val footer: TemplateSection = TemplateSection(false),
    val orderOnline: TemplateSection = TemplateSection(false),
    val contactDetails: TemplateSection = TemplateSection(),
    // Custom info boxes:
    val customInfoBox1: TemplateSection = TemplateSection(false),
    val customInfoBox2: TemplateSection = TemplateSection(false),
    val customInfoBox3: TemplateSection = TemplateSection(false),
    val clientConfirmation: TemplateSection = TemplateSection(false),
    val configVersion: Int? = null,
    // Optional extras; an absent key falls back to the default value.
    val sectionOrder: List<String> = emptyList(),
    val bigOrderThreshold: Int = 0,
    val ticketHolder: Int? = null,
    val textLayout: String? = null,
    val fontFamily: String? = null,
    // Optional label strings keyed by label key.
    val labelOverrides: Map<String, String>? = null,
)
