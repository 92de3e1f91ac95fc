package `is`.spatula.merchant.core.printing

import android.util.Log
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.printing.receipt.OnDeviceReceiptRenderer
import `is`.spatula.merchant.core.printing.receipt.ReceiptRenderInput
import `is`.spatula.merchant.core.printing.receipt.SampleReceipt
import kotlinx.coroutines.CoroutineScope

internal class RenderSampleTextOnDeviceLambda(
    private val printer: EscPosPrinter,
    private val storeInfo: StoreInfo,
    private val paperWidthMm: Int
) {
    /**
     * Returns null instead of throwing when rendering fails, so callers must handle a missing
     * result.
     */
    suspend fun invoke(scope: CoroutineScope): ByteArray? {
        return try {
            // With no on-device template there is nothing to render, so this returns null without
            // logging.
            val template = printer.templateRepository.getOnDeviceTemplate() ?: return null
            val locale = StoreLocale.fromApi(storeInfo.locale, storeInfo.timezone, storeInfo.currency).locale
            // Only a 58 mm width selects the w58 layout; every other value renders as w80. An
            // empty locale language falls back to English.
            OnDeviceReceiptRenderer.render(
                ReceiptRenderInput(
                    template.store,
                    template.config,
                    SampleReceipt.order(),
                    locale.language.ifEmpty { "en" },
                    if (paperWidthMm == 58) "w58" else "w80",
                )
            )
        } catch (t: Throwable) {
            Log.w("EscPosPrinter", "On-device sample text render failed: ${t.message}")
            null
        }
    }
}
