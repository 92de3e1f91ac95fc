/*
 * Wires the printing objects by hand over a TestNetwork. The secondary constructors commit a base
 * URL, or a MockWebServer's /api/v1/ URL, as the paired host. The primary constructor then builds
 * templates, status tracking, printer relocation, preferences and transports and passes them all
 * to EscPosPrinter. PosApi is the MockWebServer dispatcher these tests use. It answers the
 * printing endpoints by path inside a success envelope, returns 404 for anything else, and has two
 * switches tests flip to change the template response.
 */
package `is`.spatula.merchant.core.printing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.preferences.BtPrintSpeedPreferences
import `is`.spatula.merchant.core.preferences.EodPrintPreferences
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ReceiptTextModePreferences
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import `is`.spatula.merchant.core.printing.receipt.WebViewReceiptRenderer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The printing graph as the generated Hilt factories build it (the app's Hilt root is not in the
 * build yet), over [net]: by default against an API on a server that answers as [PosApi] does.
 */
class PrintingGraph(val net: TestNetwork) {
    /**
     * The URL is committed before the primary constructor runs, so every object built below
     * already sees it as the current host.
     */
    constructor(baseUrl: String) : this(TestNetwork().apply { hosts.commitPairedHost(baseUrl) })
    /**
     * The trailing slash keeps relative API paths under /api/v1/.
     */
    constructor(server: MockWebServer) : this(server.url("/api/v1/").toString())

    val context: Context = ApplicationProvider.getApplicationContext()
    val api = net.api
    /**
     * Built here but never connected; TemplateRepository is given it.
     */
    val live = LiveUpdatesClient(net.client, net.hosts, net.deviceAuth)
    val templates = TemplateRepository(api, live)
    /**
     * One tracker is shared by the relocator and escPos, so a failed print and a later background
     * check act on the same down set.
     */
    val statusTracker = PrinterStatusTracker()
    val starPrefs = StarPrinterPreferences(context)
    val relocator = PrinterRelocator(context, api, starPrefs, statusTracker)
    val textModePrefs = ReceiptTextModePreferences(context)
    val sunmi = SunmiInternalPrinter(context, api)
    val btSpeedPrefs = BtPrintSpeedPreferences(context)
    val eodPrefs = EodPrintPreferences(context)
    val prepPrefs = PrepDocketPreferences(context)
    val flags = FeatureFlagsRepository(api, context)
    /**
     * Arguments follow EscPosPrinter's constructor order, and the same net.client also feeds the
     * WebView renderer.
     */
    val escPos = EscPosPrinter(
        context,
        templates,
        ReceiptImageRenderer(api),
        api,
        sunmi,
        BluetoothPrinterTransport(context, btSpeedPrefs),
        StarXpandTransport(context),
        starPrefs,
        UsbPrinterTransport(context),
        eodPrefs,
        ReceiptEscPosFetcher(api),
        ReceiptRasterFetcher(api),
        MenuIngredientsRepository(api),
        prepPrefs,
        textModePrefs,
        WebViewReceiptRenderer(context, net.client),
        relocator,
        statusTracker,
        flags,
    )
}

/**
 * The endpoints printing reads, in the app's envelope: the store, a text-mode default template
 * with an on-device design (unless [design] is off) in [textLayout], the menu with ingredients, no other
 * printers, and the print-attempt reports.
 */
class PosApi : Dispatcher() {
    /**
     * Volatile because the server's dispatcher thread reads these while tests set them on the test
     * thread.
     */
    @Volatile var design = true
    @Volatile var textLayout = "invoice"

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Matches on the path with /api/v1/ removed; encodedPath excludes any query string.
        val data = when (request.requestUrl!!.encodedPath.removePrefix("/api/v1/")) {
            "pos/store" -> """{"id":"s1","name":"Cafe Spatula","currency":"AUD","country":"AU",
                "locale":"en-AU","timezone":"Australia/Sydney"}"""
            "pos/receipt-template" -> """{"enabled":true,"renderMode":"text"}"""
            "pos/receipt-templates" -> """{"templates":[]}"""
            "pos/receipt/template" ->
                if (design) """{"config":{"textLayout":"$textLayout"},"renderMode":"text","store":{"name":"Cafe Spatula"}}"""
                else "{}"
            "pos/menu/products" -> """[{"id":"m1","name":"Margherita","printIngredientsOnPrep":true,
                "description":"Tomato, Mozzarella and Basil"}]"""
            "pos/printers" -> "[]"
            "pos/printers/p1/report" -> """{"reported":true}"""
            else -> return MockResponse().setResponseCode(404)
        }
        // Every known path gets the same envelope; unknown paths have already returned a 404
        // through the else branch.
        return MockResponse().setBody("""{"success":true,"data":$data}""")
    }
}
