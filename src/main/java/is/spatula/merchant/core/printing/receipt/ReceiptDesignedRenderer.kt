package `is`.spatula.merchant.core.printing.receipt

import `is`.spatula.merchant.core.printing.ReceiptStrings
import `is`.spatula.merchant.core.printing.TemplateRepository

/**
 * The store's designed receipt as ESC/POS text, rendered on the device from the cached design,
 * so a text-mode printer needs no server round-trip.
 */
object ReceiptDesignedRenderer {

    /**
     * Renders [order] with [design] at [paperWidthMm]. Only 58 selects the w58 layout; every
     * other width renders as w80. The labels come from the design's language pack for
     * [ReceiptStrings.lang].
     */
    fun renderText(
        design: TemplateRepository.OnDeviceTemplate,
        order: ReceiptOrder,
        paperWidthMm: Int,
        strings: ReceiptStrings,
    ): ByteArray? = OnDeviceReceiptRenderer.render(
        ReceiptRenderInput(
            design.store,
            design.config,
            order,
            strings.lang,
            if (paperWidthMm == 58) "w58" else "w80",
        )
    )
}
