package `is`.spatula.merchant.core.printing

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.PrinterReportRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.preferences.EodPrintPreferences
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ReceiptTextModePreferences
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import `is`.spatula.merchant.core.printing.receipt.ReceiptDesignedRenderer
import `is`.spatula.merchant.core.printing.receipt.ReceiptOrder
import `is`.spatula.merchant.core.printing.receipt.ReceiptOrderProjector
import `is`.spatula.merchant.core.printing.receipt.SampleReceipt
import `is`.spatula.merchant.core.printing.receipt.WebViewReceiptRenderer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Replaces every occurrence of [defaultId] in [ids] with null. Returns [ids]
 * unchanged when there is no default.
 */
fun unpinDefaultTemplate(ids: List<String?>, defaultId: String?): List<String?> {
    // For example, ["a", "b", "a"] with default "a" gives [null, "b", null].
    if (defaultId == null) return ids
    return ids.map { if (it == defaultId) null else it }
}

/**
 * Single entry point for every print job: picks the transport, a fallback chain of renderers and
 * the copy count for each printer, then updates printer status and the print log.
 */
@Singleton
class EscPosPrinter @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val templateRepository: TemplateRepository,
    private val receiptImageRenderer: ReceiptImageRenderer,
    private val api: ApiService,
    private val sunmiInternalPrinter: SunmiInternalPrinter,
    private val bluetoothPrinter: BluetoothPrinterTransport,
    private val starPrinter: StarXpandTransport,
    private val starPrinterPrefs: StarPrinterPreferences,
    private val usbPrinter: UsbPrinterTransport,
    private val eodPrintPrefs: EodPrintPreferences,
    private val receiptEscPosFetcher: ReceiptEscPosFetcher,
    private val receiptRasterFetcher: ReceiptRasterFetcher,
    private val menuIngredientsRepository: MenuIngredientsRepository,
    private val prepDocketPrefs: PrepDocketPreferences,
    private val receiptTextModePrefs: ReceiptTextModePreferences,
    private val webViewRenderer: WebViewReceiptRenderer,
    private val printerRelocator: PrinterRelocator,
    private val statusTracker: PrinterStatusTracker,
    private val featureFlags: FeatureFlagsRepository
) {
    companion object {
        private const val TAG = "EscPosPrinter"
        /**
         * Raw TCP port that network receipt printers usually listen on.
         */
        const val DEFAULT_PORT = 9100
        /**
         * Upper bound in milliseconds on the TCP connect in printRaw. A printer that doesn't
         * answer fails within about 5 s instead of hanging the print.
         */
        private const val CONNECT_TIMEOUT_MS = 5000
        const val PREF_TEXT_MODE = "receipt_print_text_mode"
    }

    /**
     * Detached scope for print-attempt reports, so reporting never blocks a print and never
     * runs inside the caller's scope. SupervisorJob so a single report failing doesn't kill
     * the scope.
     */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Print raw ESC/POS bytes to a printer over TCP.
     */
    suspend fun printRaw(ipAddress: String, port: Int, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Any exception from connect, write or close becomes a failed Result, so callers never
            // have to catch anything.
            runCatching {
                Socket().use { socket ->
                    // A failed connect becomes a PrinterConnectException, the one failure that
                    // justifies relocating the printer (see printNetwork).
                    try {
                        socket.connect(InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS)
                    } catch (e: IOException) {
                        throw PrinterConnectException(e)
                    }
                    // flush runs before use closes the socket, so the whole buffer is handed off
                    // before the connection drops.
                    socket.getOutputStream().apply {
                        write(bytes)
                        flush()
                    }
                }
                // The explicit Unit makes runCatching produce Result<Unit> instead of the stream
                // returned by apply.
                Unit
            }
        }

    /**
     * Single dispatch point for every print method. Routes by connection type: Sunmi
     * built-in, Bluetooth, USB, otherwise network. The outcome updates the printer status.
     */
    private suspend fun sendToPrinter(printer: PrinterDto, bytes: ByteArray): Result<Unit> = when {
        // Connection type is checked before the address, so a Sunmi head is never sent to by
        // address.
        printer.connectionType == "sunmi_internal" -> sunmiInternalPrinter.sendRaw(bytes)
        printer.usesBluetooth() -> bluetoothPrinter.printRaw(printer.ipAddress, bytes)
        printer.usesUsb() -> usbPrinter.printRaw(printer.ipAddress, bytes)
        else -> printNetwork(printer, bytes)
    }.also { trackOutcome(printer, it) }

    /**
     * Derives the printer's up/down status from the result of the real print just done:
     * success marks it up, a failure marks it down with the cause derived from the error.
     */
    private fun trackOutcome(printer: PrinterDto, result: Result<Unit>) {
        if (result.isSuccess) {
            // Status is derived only from real print results, so there is no separate probe to
            // keep in sync.
            statusTracker.markUp(printer.id)
        } else {
            statusTracker.markDown(
                printer,
                PrinterStatusTracker.causeOf(result.exceptionOrNull())
            )
        }
    }

    /**
     * Network print with self-heal: send at the stored address; if the device is unreachable
     * there, relocate it and retry once at the new address — only on a connection-level
     * failure.
     */
    private suspend fun printNetwork(printer: PrinterDto, bytes: ByteArray): Result<Unit> {
        // This may differ from printer.ipAddress when the relocator already knows a newer address.
        val attempted = printerRelocator.addressFor(printer)
        // The whole send runs under the printer's link lock.
        val first = printerRelocator.withLink(printer.id) {
            printRaw(attempted, printer.port, bytes)
        }
        if (first.isSuccess) {
            // A successful send confirms that this address belongs to this printer, so the
            // relocator can record it.
            printerRelocator.learnIdentity(printer, attempted)
            return first
        }
        // Only a connection-level failure justifies relocating; any other failure
        // is returned as-is.
        if (first.exceptionOrNull() !is PrinterConnectException) return first
        // When no new address is found, the caller gets the first failure, not a relocation error.
        val relocated = printerRelocator.relocate(printer, attempted) ?: return first
        Log.i(TAG, "Retrying print for printer ${printer.id} at $relocated (was $attempted)")
        val retried = printerRelocator.withLink(printer.id) {
            printRaw(relocated, printer.port, bytes)
        }
        // Only the new address is learned. If the retry fails, its error is returned instead of
        // the first one.
        if (retried.isSuccess) printerRelocator.learnIdentity(printer, relocated)
        return retried
    }

    /**
     * Raw-bytes send by address: Bluetooth MAC addresses go to the Bluetooth transport,
     * USB addresses to the USB transport, everything else over TCP.
     */
    private suspend fun sendRaw(ipAddress: String, port: Int, bytes: ByteArray): Result<Unit> {
        return when {
            // A Bluetooth MAC is tested before a USB address. Anything matching neither is treated
            // as a TCP host.
            BluetoothPrinterTransport.isBluetoothMac(ipAddress) ->
                bluetoothPrinter.printRaw(ipAddress, bytes)
            UsbPrinterTransport.isUsbAddress(ipAddress) -> usbPrinter.printRaw(ipAddress, bytes)
            else -> printRaw(ipAddress, port, bytes)
        }
    }

    /**
     * Hand a print outcome off for the print log record. Runs detached from the caller on
     * its own [reportScope].
     */
    internal fun reportPrintAttempt(printerId: String, succeeded: Boolean, error: String?) {
        reportScope.launch {
            // A failed report is only logged here, so logging a print can never turn a good print
            // into an error.
            try {
                safeApiCallSimple {
                    // The error text is capped at 500 characters; a null error is sent as null.
                    api.reportPrintAttempt(
                        printerId,
                        PrinterReportRequest(succeeded, error?.take(500)),
                    )
                }
            } catch (e: Exception) {
                Log.d(TAG, "Print-attempt report failed for printer $printerId: ${e.message}")
            }
        }
    }

    /**
     * Print a customer-facing receipt (ESC/POS or Star image).
     * Automatically detects Star printers by address and routes accordingly.
     */
    suspend fun printReceipt(
        printer: PrinterDto,
        order: OrderDto
    ): Result<Unit> {
        // Route Star printers through the Star path
        if (starPrinterPrefs.isStar(printer.ipAddress)) {
            if (receiptTextModePrefs.isTextMode(printer.id)) {
                val storeInfo = templateRepository.getStoreInfo()
                val storeLocale = StoreLocale.fromApi(
                    locale = storeInfo.locale,
                    timezone = storeInfo.timezone,
                    currency = storeInfo.currency
                )
                val strings = ReceiptStrings.forLocale(storeLocale.locale)
                // This path always refetches the order, even when items are present. If the fetch
                // yields no data, it prints the order as passed in.
                val fullOrder = safeApiCallSimple { api.getOrder(order.id) }.data ?: order
                // Designed on-device text first. The built-in formatter is used when no design is
                // cached or the render throws.
                val bytes = renderDesignedTextOnDevice(fullOrder, printer.paperWidth, storeInfo)
                    ?: ReceiptBuilder.buildReceipt(
                        fullOrder, printer.paperWidth, storeLocale, strings, storeInfo.name
                    )
                // One send through the Star image path. Its status is tracked inside
                // printTextAsStarImage.
                val result = printTextAsStarImage(printer, bytes)
                reportPrintAttempt(printer.id, result.isSuccess, result.exceptionOrNull()?.message)
                return result
            }
            return printReceiptViaStar(printer, order)
        }

        // Text mode (manual, per printer): on-device designed text first, the built-in
        // formatter as fallback.
        if (receiptTextModePrefs.isTextMode(printer.id)) {
            val storeInfo = templateRepository.getStoreInfo()
            val storeLocale = StoreLocale.fromApi(
                locale = storeInfo.locale,
                timezone = storeInfo.timezone,
                currency = storeInfo.currency
            )
            val strings = ReceiptStrings.forLocale(storeLocale.locale)
            // An order that already has items is printed as is. Only an empty one costs an API
            // round-trip.
            val fullOrder = if (order.items.isNotEmpty()) order
                else safeApiCallSimple { api.getOrder(order.id) }.data ?: order
            val bytes = renderDesignedTextOnDevice(fullOrder, printer.paperWidth, storeInfo)
                ?: ReceiptBuilder.buildReceipt(
                    fullOrder, printer.paperWidth, storeLocale, strings, storeInfo.name
                )
            // A printCopies of 0 or below still prints one copy.
            val copies = printer.printCopies.coerceAtLeast(1)
            var delivered = 0
            var lastError: Throwable? = null
            repeat(copies) {
                val r = sendToPrinter(printer, bytes)
                if (r.isSuccess) delivered++ else lastError = r.exceptionOrNull()
            }
            // One delivered copy is enough for success. For example, 1 of 3 delivered returns
            // success.
            val result = if (delivered > 0) Result.success(Unit)
                else Result.failure(
                    lastError ?: Exception("PRINT_FAILED: text mode, order=${order.id}")
                )
            reportPrintAttempt(
                printer.id,
                result.isSuccess,
                if (result.isSuccess) null else lastError?.message
            )
            return result
        }

        // The list is never empty: at worst it is [null], the default template.
        val templateIds = resolveTemplateIds(printer)

        // Concatenate raw bytes for each template in order, then send as a single job.
        // Each template is built according to its own render mode: text templates as
        // ESC/POS, the others as raster. A null template id means the default template.
        val out = ByteArrayOutputStream()
        // Templates are rendered in list order and joined, so the printer receives one job with
        // the receipts back to back.
        templateIds.forEachIndexed { index, templateId ->
            val renderMode = templateRepository.renderModeFor(templateId)
            var bytes: ByteArray? = null
            if (renderMode == "text") {
                // Text templates first try the on-device designed build (default template
                // only), then the server's ESC/POS endpoint, then the PNG raster fallback.
                if (templateId == null) {
                    // The full order is needed only for the on-device designed path. Server
                    // endpoints below get just order.id.
                    val fullOrder = if (order.items.isNotEmpty()) order
                        else safeApiCallSimple { api.getOrder(order.id) }.data ?: order
                    val storeInfo = templateRepository.getStoreInfo()
                    bytes = renderDesignedTextOnDevice(fullOrder, printer.paperWidth, storeInfo)
                }
                if (bytes == null) {
                    // A text template falls back to the server's ESC/POS build. Custom templates
                    // start here.
                    bytes = receiptEscPosFetcher.fetch(order.id, templateId, printer.paperWidth)
                }
                if (bytes == null) {
                    val msg = "ESCPOS_FETCH_FAILED (order=${order.id}, template=$templateId), " +
                        "trying PNG raster fallback"
                    Log.w(TAG, msg)
                    // This is reported as its own failed attempt before the fallback runs. One job
                    // can therefore log a failure and then a success.
                    reportPrintAttempt(printer.id, false, msg)
                }
            } else {
                // Image templates: on-device designed image for the default template,
                // converted to ESC/POS; then the server raster endpoint, then the PNG
                // raster fallback.
                if (templateId == null) {
                    val fullOrder = if (order.items.isNotEmpty()) order
                        else safeApiCallSimple { api.getOrder(order.id) }.data ?: order
                    val storeInfo = templateRepository.getStoreInfo()
                    val bitmap = renderDesignedImageOnDevice(fullOrder, printer.paperWidth, storeInfo)
                    // A null bitmap leaves bytes null, so the server raster fetch runs next.
                    bytes = bitmap?.let {
                        // Bitmap conversion is CPU work → Default.
                        withContext(Dispatchers.Default) { BitmapToEscPos.convert(it, printer.paperWidth) }
                    }
                }
                if (bytes == null) {
                    bytes = receiptRasterFetcher.fetch(order.id, templateId, printer.paperWidth)
                }
                if (bytes == null) {
                    // Unlike the text branch, a raster fetch failure is only logged and not
                    // reported.
                    Log.w(
                        TAG,
                        "RASTER_FETCH_FAILED (order=${order.id}, template=$templateId) — trying PNG raster fallback"
                    )
                }
            }
            if (bytes == null) {
                // This is the last resort for both render modes. It renders a PNG and converts it
                // to ESC/POS.
                bytes = buildReceiptBytes(order.id, templateId, printer.paperWidth, printer.id)
            }
            if (bytes == null) {
                val msg = if (renderMode == "text") {
                    "PRINT_FAILED: render-escpos and PNG both failed for order=${order.id}, template=$templateId"
                } else {
                    "PRINT_FAILED: render-raster and PNG both failed for order=${order.id}, template=$templateId"
                }
                Log.e(TAG, msg)
                // forEachIndexed is inline, so this returns from printReceipt. Templates already
                // rendered are discarded and nothing is sent, so a partial receipt never prints.
                return Result.failure(Exception(msg))
            }
            out.write(bytes)
            Log.d(TAG, "Appended template ${index + 1}/${templateIds.size} (${bytes.size} bytes, renderMode=$renderMode)")
        }

        // Every copy below reuses the same bytes, so copies are identical and rendering happens
        // only once.
        val combined = out.toByteArray()

        // Multi-copy: send the same concatenated bytes [printCopies] times, with no
        // re-render between copies.
        val copies = printer.printCopies.coerceAtLeast(1)
        var succeeded = 0
        var lastError: Throwable? = null
        repeat(copies) { i ->
            val result = sendToPrinter(printer, combined)
            if (result.isSuccess) succeeded++
            else {
                lastError = result.exceptionOrNull()
                Log.w(TAG, "Copy ${i + 1}/$copies failed for order=${order.id}: ${lastError?.message}")
            }
        }

        // At least one delivered copy counts as success; only when every copy failed is a
        // failure returned.
        val result = if (succeeded > 0) Result.success(Unit)
            else Result.failure(
                lastError ?: Exception("PRINT_FAILED: no copies sent for order=${order.id}")
            )
        // Partial success carries a PARTIAL marker in the reported error.
        val reportErr = when {
            // PARTIAL is reported while the result stays success. For example, 2 of 3 copies gives
            // "PARTIAL: 2/3 copies printed." followed by the last error.
            succeeded == copies -> null
            succeeded > 0 -> "PARTIAL: $succeeded/$copies copies printed. ${lastError?.message}"
            else -> lastError?.message
        }
        reportPrintAttempt(printer.id, result.isSuccess, reportErr)
        return result
    }

    /** On-device designed TEXT render (ESC/POS) for a saved order.
     *  Null when the on-device path can't build it. */
    private suspend fun renderDesignedTextOnDevice(
        order: OrderDto,
        paperWidthMm: Int,
        storeInfo: StoreInfo,
    ): ByteArray? = withContext(Dispatchers.Default) {
        // Rendering is CPU work, so it runs on Default. Any exception becomes null, which sends
        // the caller to its next fallback.
        runCatching {
            // A missing design returns null without throwing, so nothing is logged for that case.
            val design = templateRepository.getOnDeviceTemplate() ?: return@runCatching null
            val locale =
                StoreLocale.fromApi(storeInfo.locale, storeInfo.timezone, storeInfo.currency)
            val projected = ReceiptOrderProjector.project(
                order, locale.locale, storeInfo.timezone
            )
            val strings = ReceiptStrings.forLocale(locale.locale)
            ReceiptDesignedRenderer.renderText(
                design, projected, paperWidthMm, strings
            )
        }.onFailure {
            Log.w(TAG, "On-device designed text render failed, falling back: ${it.message}")
        }.getOrNull()
    }

    /** On-device designed IMAGE render for a saved order. Null when no design is
     *  cached or the render fails; the caller then falls through to the network
     *  renderers. */
    private suspend fun renderDesignedImageOnDevice(
        order: OrderDto,
        paperWidthMm: Int,
        storeInfo: StoreInfo,
    ): Bitmap? = runCatching {
        val design = templateRepository.getOnDeviceTemplate() ?: return@runCatching null
        val locale =
            StoreLocale.fromApi(storeInfo.locale, storeInfo.timezone, storeInfo.currency)
        val projected = ReceiptOrderProjector.project(
            order, locale.locale, storeInfo.timezone
        )
        // An empty locale language falls back to "en" for the WebView render.
        renderImageOnDevice(design, projected, paperWidthMm, locale.locale.language.ifEmpty { "en" })
    }.onFailure {
        Log.w(TAG, "On-device image render failed, falling back: ${it.message}")
    }.getOrNull()

    /** On-device designed text SAMPLE (built-in sample order). */
    private suspend fun renderSampleTextOnDevice(paperWidthMm: Int, storeInfo: StoreInfo): ByteArray? =
        withContext(Dispatchers.Default) {
            runCatching {
                val design = templateRepository.getOnDeviceTemplate() ?: return@runCatching null
                val locale =
                    StoreLocale.fromApi(storeInfo.locale, storeInfo.timezone, storeInfo.currency)
                val strings = ReceiptStrings.forLocale(locale.locale)
                ReceiptDesignedRenderer.renderText(
                    design,
                    SampleReceipt.order(),
                    paperWidthMm, strings
                )
            }.onFailure {
                Log.w(TAG, "On-device designed sample render failed: ${it.message}")
            }.getOrNull()
        }

    /** On-device designed IMAGE SAMPLE (built-in sample order), so a template can be
     *  previewed without a real order. */
    private suspend fun renderSampleImageOnDevice(
        paperWidthMm: Int,
        storeInfo: StoreInfo,
    ): Bitmap? = runCatching {
        val design = templateRepository.getOnDeviceTemplate() ?: return@runCatching null
        val locale =
            StoreLocale.fromApi(storeInfo.locale, storeInfo.timezone, storeInfo.currency)
        renderImageOnDevice(
            design,
            SampleReceipt.order(),
            paperWidthMm,
            locale.locale.language.ifEmpty { "en" }
        )
    }.onFailure {
        Log.w(TAG, "On-device sample render failed: ${it.message}")
    }.getOrNull()

    /**
     * Renders a designed receipt to a bitmap on-device through the WebView renderer.
     */
    private suspend fun renderImageOnDevice(
        design: TemplateRepository.OnDeviceTemplate,
        projected: ReceiptOrder,
        paperWidthMm: Int,
        lang: String
    ): Bitmap? {
        // Inline the logo as a data URL when the template shows one.
        val logoDataUrl = if (design.config.logo.enabled) {
            webViewRenderer.logoDataUrl(design.logoUrl)
        } else null
        // Any paper width other than 58 is rendered as 80 mm, both for the CSS width and for the
        // 576-dot bitmap.
        val props = WebViewReceiptRenderer.Props(
            store = design.store.copy(logoDataUrl = logoDataUrl),
            template = design.config,
            order = projected,
            lang = lang,
            paperWidth = if (paperWidthMm == 58) "w58" else "w80"
        )
        // Bitmap width in dots: 384 for 58 mm paper, 576 for 80 mm.
        val bitmapWidth = if (paperWidthMm == 58) 384 else 576
        return webViewRenderer.render(props, bitmapWidth)?.also {
            Log.d(TAG, "On-device designed image receipt: ${it.width}×${it.height}")
        }
    }

    /**
     * Warms the costly receipt paths off the print critical path, so the first real
     * order prints as fast as any later one: store info, the on-device design cache, the
     * WebView renderer, the template render modes of auto-print printers and, for paired
     * Bluetooth printers, the Bluetooth transport.
     */
    suspend fun prewarm(printers: List<PrinterDto>) {
        // Each warm-up step swallows its own failure. Prewarming only fills caches and must never
        // stop the loop below.
        runCatching { templateRepository.getStoreInfo() }
        runCatching { templateRepository.getOnDeviceTemplate() }
        runCatching { webViewRenderer.warm() }
        // Background address check of the auto-print printers.
        printerRelocator.checkInBackground(printers.filter { it.autoPrint })
        for (printer in printers) {
            // Only active auto-print printers are warmed, since only they print without a user
            // action.
            if (!printer.autoPrint || !printer.isActive) continue
            // A Sunmi head has no network address or template lookup worth warming here.
            if (printer.connectionType == "sunmi_internal") continue
            // Resolve the render mode of the printer's print-time template(s) so it is
            // cached before it's needed.
            runCatching {
                // The result is discarded. The call exists to fill the render-mode cache that
                // printReceipt reads.
                resolveTemplateIds(printer).forEach { templateId ->
                    templateRepository.renderModeFor(templateId)
                }
            }
            // Only Bluetooth printers get a transport warm-up, and only when ready.
            if (printer.usesBluetooth()) {
                val state = BluetoothReadiness.check(
                    appContext,
                    printer.ipAddress,
                )
                val cause = BluetoothReadiness.causeOf(state)
                // A readiness problem, such as Bluetooth being off or the device not paired, marks
                // the printer down without attempting a connection.
                if (cause != null) {
                    statusTracker.markDown(printer, cause)
                } else if (
                    state == BluetoothReadiness.State.READY &&
                    !starPrinterPrefs.isStar(printer.ipAddress)
                ) {
                    val result = bluetoothPrinter.warm(printer.ipAddress)
                    // A successful warm connect is proof of life.
                    if (result.isSuccess) {
                        statusTracker.markUp(printer.id)
                    } else {
                        // When no cause can be derived from the error, status is left unchanged
                        // rather than guessed.
                        result.exceptionOrNull()
                            ?.let { PrinterStatusTracker.causeOf(it) }
                            ?.let { statusTracker.markDown(printer, it) }
                    }
                }
            }
        }
    }

    /**
     * The print-time template id set for a printer: the multi-template list when
     * non-empty, else the legacy single `receiptTemplateId` as a 1-element list,
     * else the default `[null]`. A null id means "use the server's default".
     *
     * When the list contains a concrete template id, it is resolved against the
     * server default through [unpinDefaultTemplate].
     */
    private suspend fun resolveTemplateIds(printer: PrinterDto): List<String?> {
        val raw = when {
            // A non-empty multi-template list wins over receiptTemplateId. With ["a","b"] and
            // receiptTemplateId "c", only a and b print.
            printer.receiptTemplateIds.isNotEmpty() -> printer.receiptTemplateIds
            printer.receiptTemplateId != null -> listOf(printer.receiptTemplateId)
            else -> listOf(null)
        }
        // Only worth a server round-trip when the list contains a concrete template.
        return if (raw.any { it != null }) {
            unpinDefaultTemplate(raw, templateRepository.defaultTemplateId())
        } else {
            raw
        }
    }

    /**
     * Print a receipt on a Star printer via StarXpand SDK as images. Supports
     * multiple templates and multiple copies.
     */
    private suspend fun printReceiptViaStar(printer: PrinterDto, order: OrderDto): Result<Unit> {
        val templateIds = resolveTemplateIds(printer)

        // Default-template entries (`null`) try the on-device designed image first, which
        // needs the full order when the input may be partial; other ids render on the
        // server image endpoint.
        val needFullOrderForDefault = templateIds.any { it == null } && order.items.isEmpty()
        val fullOrder = if (needFullOrderForDefault) safeApiCallSimple { api.getOrder(order.id) }.data ?: order else order

        // Concatenate per-template bitmaps in array order before sending.
        val bitmaps = ArrayList<Bitmap>(templateIds.size)
        for (templateId in templateIds) {
            val bitmap = if (templateId == null) {
                val storeInfo = templateRepository.getStoreInfo()
                renderDesignedImageOnDevice(fullOrder, printer.paperWidth, storeInfo)
                    ?: receiptImageRenderer.render(order.id, templateId, printer.paperWidth)
            } else {
                receiptImageRenderer.render(order.id, templateId, printer.paperWidth)
            }
            if (bitmap == null) {
                // Bitmaps already rendered are recycled before the early return, so an aborted job
                // releases their memory.
                bitmaps.forEach { it.recycle() }
                val msg = "STAR_RENDER_FAILED: server render returned null (order=${order.id}, template=$templateId)"
                Log.e(TAG, msg)
                reportPrintAttempt(printer.id, succeeded = false, error = msg)
                return Result.failure(Exception(msg))
            }
            bitmaps.add(bitmap)
        }

        // Multi-copy: send the same pre-rendered bitmaps [printCopies] times; the recycle
        // happens once after the loop (recycling inside it would break the second copy).
        val copies = printer.printCopies.coerceAtLeast(1)
        var succeeded = 0
        var lastError: Throwable? = null
        repeat(copies) { i ->
            val copyResult = starPrinter.printImages(printer.ipAddress, bitmaps, printer.paperWidth)
            trackOutcome(printer, copyResult)
            if (copyResult.isSuccess) succeeded++
            else {
                lastError = copyResult.exceptionOrNull()
                Log.w(TAG, "Star copy ${i + 1}/$copies failed for order=${order.id}: ${lastError?.message}")
            }
        }
        bitmaps.forEach { it.recycle() }

        val result = if (succeeded > 0) Result.success(Unit)
            else Result.failure(lastError ?: Exception("STAR_PRINT_FAILED: no copies sent for order=${order.id}"))
        // Partial success flagged explicitly in the report.
        val reportErr = when {
            succeeded == copies -> null
            succeeded > 0 -> "PARTIAL: $succeeded/$copies copies printed. ${lastError?.message}"
            else -> lastError?.message
        }
        reportPrintAttempt(printer.id, result.isSuccess, reportErr)
        return result
    }

    /**
     * PNG raster fallback: render the receipt as an image and convert it to ESC/POS.
     * Returns null when the render or the conversion fails.
     */
    private suspend fun buildReceiptBytes(
        orderId: String,
        templateId: String?,
        paperWidth: Int,
        printerId: String
    ): ByteArray? = withContext(Dispatchers.IO) {
        // A null render returns null without a log entry. Only conversion failures are logged
        // below.
        val bitmap = receiptImageRenderer.render(orderId, templateId, paperWidth)
            ?: return@withContext null
        try {
            BitmapToEscPos.convert(bitmap, paperWidth)
        } catch (e: Exception) {
            Log.w(TAG, "PNG raster fallback failed for printer=$printerId: ${e.message}")
            null
        } finally {
            // The bitmap is recycled on both success and failure. The returned bytes are all that
            // remain.
            bitmap.recycle()
        }
    }

    /**
     * Test-print a receipt to a printer at IP:port.
     * When [isStar] is true (or the address is a known Star printer), the test sample is
     * printed as a bitmap image through [starPrinter], never as raw ESC/POS.
     */
    suspend fun printTest(
        ipAddress: String,
        port: Int,
        paperWidth: Int,
        templateId: String?,
        printerIdForReport: String? = null,
        isStar: Boolean = false
    ): Result<Unit> {
        // An explicit isStar covers heads not yet recorded in the Star preferences.
        val useStar = isStar || starPrinterPrefs.isStar(ipAddress)
        val storeInfo = templateRepository.getStoreInfo()
        val storeLocale = StoreLocale.fromApi(
            locale = storeInfo.locale,
            timezone = storeInfo.timezone,
            currency = storeInfo.currency
        )
        val strings = ReceiptStrings.forLocale(storeLocale.locale)

        // A concrete template id is resolved against the server default first.
        val pinnedTemplateId: String? = if (templateId == null) {
            null
        } else {
            // The rest of printTest keys on pinnedTemplateId, not on the templateId argument.
            unpinDefaultTemplate(listOf(templateId), templateRepository.defaultTemplateId()).first()
        }
        // Star heads and concrete templates never take the text sample. Star heads can't take
        // ESC/POS text.
        val isTextMode = !useStar && pinnedTemplateId == null && run {
            // A text-mode default template or the per-printer text-mode toggle both take
            // the on-device designed text sample.
            val renderMode = templateRepository.renderModeFor(null)
            renderMode == "text" ||
                (printerIdForReport != null && receiptTextModePrefs.isTextMode(printerIdForReport))
        }

        if (isTextMode) {
            val designedText = renderSampleTextOnDevice(paperWidth, storeInfo)
            if (designedText != null) {
                // Test prints go by address through sendRaw, so they neither update printer status
                // nor attempt relocation.
                val result = sendRaw(ipAddress, port, designedText)
                printerIdForReport?.let { reportPrintAttempt(it, result.isSuccess, result.exceptionOrNull()?.message) }
                return result
            }
            // null → no on-device text sample: fall through to the image sample below.
        }

        // Default template: preview the on-device design with sample data. Null (no
        // cache / custom template / render failure) falls through to the server sample.
        val newSample = if (pinnedTemplateId != null) {
            null // custom templates keep their server-rendered sample
        } else {
            renderSampleImageOnDevice(paperWidth, storeInfo)
        }

        // A custom template, or a failed on-device render, uses the server's test-print render.
        val bitmap = newSample ?: receiptImageRenderer.renderTestPrint(pinnedTemplateId, paperWidth)

        // ESC/POS (non-Star) test print, with the built-in text test receipt as fallback.
        if (!useStar) {
            val bytes = if (bitmap != null) {
                try {
                    val escPos = BitmapToEscPos.convert(bitmap, paperWidth)
                    // The bitmap is recycled in both branches, because each branch returns without
                    // reaching the Star path.
                    bitmap.recycle()
                    escPos
                } catch (e: Exception) {
                    bitmap.recycle()
                    Log.w(TAG, "Test BitmapToEscPos failed, using text: ${e.message}")
                    // A conversion failure still prints a text test receipt, so the head can still
                    // be checked.
                    ReceiptBuilder.buildTestReceipt(paperWidth, storeLocale, strings)
                }
            } else {
                Log.w(TAG, "Test render returned null, using text fallback")
                ReceiptBuilder.buildTestReceipt(paperWidth, storeLocale, strings)
            }
            val result = sendRaw(ipAddress, port, bytes)
            printerIdForReport?.let { reportPrintAttempt(it, result.isSuccess, result.exceptionOrNull()?.message) }
            return result
        }

        // Star: never fall back to ESC/POS text — a Star stream can't carry it.
        if (bitmap == null) {
            // Nothing is reported when printerIdForReport is null, which holds for every report in
            // printTest.
            val msg = "STAR_TEST_FAILED: test render returned null (no text fallback on Star heads)"
            val result = Result.failure<Unit>(Exception(msg))
            printerIdForReport?.let { reportPrintAttempt(it, result.isSuccess, result.exceptionOrNull()?.message) }
            return result
        }
        val result = starPrinter.printImage(ipAddress, bitmap, paperWidth)
        bitmap.recycle()
        printerIdForReport?.let { reportPrintAttempt(it, result.isSuccess, result.exceptionOrNull()?.message) }
        return result
    }

    /**
     * "Identify" quick-test print: the built-in quick test receipt for the head's
     * address and port, with an optional letter to tell printers apart. Unlike [printTest]
     * it does not resolve templates; it only reads store info for locale and strings.
     *
     * Star heads get the rendered-image path (a Star stream can't carry ESC/POS),
     * everything else prints the raw ESC/POS quick receipt.
     */
    suspend fun quickIdentifyPrint(
        ipAddress: String,
        port: Int,
        paperWidthMm: Int = 80,
        letter: String? = null
    ): Result<Unit> {
        val storeInfo = templateRepository.getStoreInfo()
        val storeLocale = StoreLocale.fromApi(
            locale = storeInfo.locale,
            timezone = storeInfo.timezone,
            currency = storeInfo.currency
        )
        val strings = ReceiptStrings.forLocale(storeLocale.locale)
        val bytes = ReceiptBuilder.buildQuickTestReceipt(
            ipAddress = ipAddress,
            port = port,
            paperWidthMm = paperWidthMm,
            storeLocale = storeLocale,
            strings = strings,
            letter = letter
        )

        if (!starPrinterPrefs.isStar(ipAddress)) {
            // Non-Star identify prints are neither reported nor tracked.
            return sendRaw(ipAddress, port, bytes)
        }
        // Star: render the quick-test ESC/POS to bitmaps on-device, then print them via
        // StarXpand.
        val bitmaps = EscPosTextToBitmap.render(bytes, paperWidthMm, starTicketGrid())
        // No printable content means a failure with no send attempted.
        if (bitmaps.isEmpty()) {
            return Result.failure(Exception("STAR_IDENTIFY_RENDER_EMPTY: $ipAddress"))
        }
        val result = starPrinter.printImages(ipAddress, bitmaps, paperWidthMm)
        bitmaps.forEach { it.recycle() }
        return result
    }

    /**
     * Print an End of Day report. Routes by connection type:
     * - `sunmi_internal` → the Sunmi built-in printer
     * - network/bluetooth/usb → ESC/POS bytes (or Star image)
     */
    suspend fun printEodReport(
        printer: PrinterDto,
        report: EodReportDto,
        storeName: String
    ): Result<Unit> {
        val storeInfo = templateRepository.getStoreInfo()
        val storeLocale = StoreLocale.fromApi(
            locale = storeInfo.locale,
            timezone = storeInfo.timezone,
            currency = storeInfo.currency
        )
        val eodConfig = eodPrintPrefs.current()

        // The Sunmi head builds its own report from the raw DTO and config. The ESC/POS build
        // below is skipped.
        if (printer.connectionType == "sunmi_internal") {
            return sunmiInternalPrinter.printEodReport(printer, report, storeName, storeLocale, eodConfig)
        }

        // Network / Bluetooth / USB: build ESC/POS bytes ourselves and dispatch.
        val strings = ReceiptStrings.forLocale(storeLocale.locale)
        val bytes = ReceiptBuilder.buildEodReceipt(
            report = report,
            storeName = storeName,
            paperWidthMm = printer.paperWidth,
            storeLocale = storeLocale,
            strings = strings,
            config = eodConfig
        )
        return if (starPrinterPrefs.isStar(printer.ipAddress)) {
            // The Star path tracks status itself. The EOD report is not sent to the print log on
            // any path.
            printTextAsStarImage(printer, bytes)
        } else {
            sendToPrinter(printer, bytes)
        }
    }

    /**
     * Print a localized marketplace order ticket. [updated] marks a re-print of an
     * edited order. Sunmi built-in, Star image or ESC/POS routing, one send per copy.
     */
    suspend fun printMarketplaceTicket(
        printer: PrinterDto,
        order: MarketplaceOrderDto,
        providerLabel: String,
        updated: Boolean = false,
    ): Result<Unit> {
        val storeInfo = templateRepository.getStoreInfo()
        val storeLocale = StoreLocale.fromApi(
            locale = storeInfo.locale,
            timezone = storeInfo.timezone,
            currency = storeInfo.currency
        )
        val strings = ReceiptStrings.forLocale(storeLocale.locale)
        val isSunmi = printer.connectionType == "sunmi_internal"
        // Sunmi needs bytes already encoded. Other heads get plain ESC/POS.
        val bytes = ReceiptBuilder.buildMarketplaceTicket(
            order, providerLabel, printer.paperWidth, storeLocale, strings,
            sunmiMode = isSunmi, updated = updated,
        )
        val copies = printer.printCopies.coerceAtLeast(1)
        var delivered = 0
        var lastError: Throwable? = null
        repeat(copies) {
            val r = if (isSunmi) {
                // Marketplace tickets on Sunmi go through the prep-docket entry, which takes
                // prebuilt bytes.
                sunmiInternalPrinter.printPrepDockets(printer, bytes)
            } else if (starPrinterPrefs.isStar(printer.ipAddress)) {
                // printTextAsStarImage rasterises the bytes on every copy, so each Star copy is
                // rendered again.
                printTextAsStarImage(printer, bytes)
            } else {
                sendToPrinter(printer, bytes)
            }
            if (r.isSuccess) delivered++ else lastError = r.exceptionOrNull()
        }
        val result = if (delivered > 0) Result.success(Unit)
            else Result.failure(lastError ?: Exception("PRINT_FAILED: marketplace ticket, order=${order.id}"))
        // Sunmi sends are not reported here.
        if (!isSunmi) reportPrintAttempt(printer.id, result.isSuccess, if (result.isFailure) lastError?.message else null)
        return result
    }

    /**
     * Print the prep dockets of [order] on [printer]. Routes by connection type like
     * [printEodReport]: `sunmi_internal` → byte-encoded dockets through the Sunmi built-in
     * printer; network/bluetooth/usb → ESC/POS bytes (or the Star image path). An order
     * without dockets prints nothing and succeeds.
     */
    suspend fun printPrepDockets(printer: PrinterDto, order: OrderDto): Result<Unit> {
        val storeInfo = templateRepository.getStoreInfo()
        val storeLocale = StoreLocale.fromApi(
            locale = storeInfo.locale,
            timezone = storeInfo.timezone,
            currency = storeInfo.currency
        )
        val strings = ReceiptStrings.forLocale(storeLocale.locale)
        val ingredients = menuIngredientsRepository.ingredientsByProductName()
        val storeName = storeInfo.name
        val hideSizes = prepDocketPrefs.hideSizesFor(printer.id)
        if (printer.connectionType == "sunmi_internal") {
            // Always byte-encode for a Sunmi head, decided by connection type.
            val docket = ReceiptBuilder.buildPrepDockets(
                order, printer.paperWidth, storeLocale, strings,
                sunmiMode = true, ingredientsByName = ingredients, storeName = storeName,
                hideSizes = hideSizes
            )
            // An order without prep items sends nothing, reports nothing and counts as success.
            if (docket.isEmpty()) return Result.success(Unit)
            return sunmiInternalPrinter.printPrepDockets(printer, docket)
        }
        val docket = ReceiptBuilder.buildPrepDockets(
            order, printer.paperWidth, storeLocale, strings,
            ingredientsByName = ingredients, storeName = storeName, hideSizes = hideSizes
        )
        // This is the same empty-order rule as for Sunmi, checked on the plain ESC/POS build.
        if (docket.isEmpty()) return Result.success(Unit)
        val result = if (starPrinterPrefs.isStar(printer.ipAddress)) {
            printTextAsStarImage(printer, docket)
        } else {
            sendToPrinter(printer, docket)
        }
        reportPrintAttempt(printer.id, result.isSuccess, result.exceptionOrNull()?.message)
        return result
    }

    /** Current value of the Star ticket-grid flag, read per print. */
    private fun starTicketGrid(): Boolean =
        featureFlags.current.value.merchantStarTicketGridEnabled

    /**
     * Render a generated-ticket ESC/POS byte array (EOD / prep / marketplace) to
     * bitmap(s) via [EscPosTextToBitmap] and print them via StarXpand, since Star
     * targets take images rather than raw ESC/POS.
     */
    private suspend fun printTextAsStarImage(printer: PrinterDto, bytes: ByteArray): Result<Unit> {
        val bitmaps = EscPosTextToBitmap.render(bytes, printer.paperWidth, starTicketGrid())
        // An empty render fails before any send, so printer status is left untouched.
        if (bitmaps.isEmpty()) {
            return Result.failure(Exception("STAR_TEXT_RENDER_EMPTY: no printable content for printer=${printer.id}"))
        }
        val result = starPrinter.printImages(printer.ipAddress, bitmaps, printer.paperWidth)
        trackOutcome(printer, result)
        // Recycle the bitmaps now that StarXpand has finished with them.
        bitmaps.forEach { it.recycle() }
        return result
    }
}
