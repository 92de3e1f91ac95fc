package `is`.spatula.merchant.core.printing

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Guided recovery for a printer that does not print.
 *
 * It wraps the things the UI needs to fix rather than find:
 *  - is Bluetooth even on, before saying anything about the printer;
 *  - find the printer again after it moved, and prove a new address works by
 *    printing, not by pinging.
 */
@Singleton
class PrinterFixer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: ApiService,
    private val escPosPrinter: EscPosPrinter,
    private val relocator: PrinterRelocator,
    // Rebinds the monitor and any pending jobs to the printer's new address.
    private val statusTracker: PrinterStatusTracker,
    private val retryQueue: PrintRetryQueue,
    private val starPrinterPrefs: StarPrinterPreferences,
) {

    /**
     * Where Bluetooth stands for this printer. Network printers need none, so
     * this reads as ready.
     */
    fun bluetoothState(printer: PrinterDto): BluetoothReadiness.State =
        if (printer.usesBluetooth()) BluetoothReadiness.check(context, printer.ipAddress)
        else BluetoothReadiness.State.READY

    /** Whether the relocator can search for this printer at all. */
    fun canSearch(printer: PrinterDto): Boolean = relocator.handles(printer)

    /**
     * Search this printer's network and bring back what turns up.
     *
     * Checks the saved address first, then falls back to a subnet scan. A
     * candidate the app has already linked to a different printer is refused.
     *
     * [SearchResult.Found] can hold several addresses. The caller shows them;
     * [printTestSlip] tells which one actually prints.
     */
    suspend fun search(printer: PrinterDto): SearchResult {
        // Only the saved address is tried here, with no subnet scan; a failed print means
        // NotFound.
        if (!relocator.handles(printer)) {
            // Without a relocator the printer's address is checked by printing to it.
            return if (escPosPrinter.quickIdentifyPrint(
                    printer.ipAddress, printer.port, printer.paperWidth,
                ).isSuccess
            ) {
                statusTracker.markUp(printer.id)
                SearchResult.WorkingAgain
            } else SearchResult.NotFound
        }

        // Short probe of the saved address before scanning anything.
        val saved = relocator.addressFor(printer)
        val savedResult = relocator.withLink(printer.id) {
            PrinterDiscovery.probe(saved, printer.port, PROBE_TIMEOUT_MS)
        }
        if (savedResult) {
            statusTracker.markUp(printer.id)
            return SearchResult.WorkingAgain
        }

        // Addresses already used by the other printers are not candidates.
        // Without the printer list nothing can be refused, so nothing is offered.
        val printers = safeApiCallSimple { api.getPrinters() }
        val all = printers.data
        if (!printers.success || all == null) {
            Log.w(TAG, "Listing printers failed: ${printers.error?.message}")
            return SearchResult.NotFound
        }
        val taken = relocator.addressesInUse(
            all.filter { it.id != printer.id },
        )

        // A printer whose address no longer parses scans the network the device
        // is on now rather than offering nothing at all.
        val subnetBases = listOfNotNull(
            PrinterDiscovery.subnetBaseOf(saved),
            PrinterDiscovery.currentSubnetBase(context),
        ).distinct()
        val found = subnetBases.flatMap { PrinterDiscovery.scanSubnet(it, printer.port) }
            .map { it.ipAddress }
            .distinct()
            // The saved address already failed the probe, so it is no candidate.
            .filter { it != saved && it !in taken }

        // Found always holds at least one address; an empty scan becomes NotFound.
        return if (found.isEmpty()) SearchResult.NotFound else SearchResult.Found(found)
    }

    /**
     * Print a slip to [address] to find out whether it is really this printer.
     */
    suspend fun printTestSlip(printer: PrinterDto, address: String): Boolean =
        escPosPrinter.quickIdentifyPrint(address, printer.port, printer.paperWidth).isSuccess

    /**
     * Move [printer] onto [address] for the session: the monitor, the relocator
     * map and pending jobs, without touching the saved record.
     */
    suspend fun useAddress(printer: PrinterDto, address: String) {
        // Only the session state moves; the saved record keeps the old address, so a restart goes
        // back to it.
        relocator.rememberMove(printer, address)
        val moved = printer.copy(ipAddress = address)
        retryQueue.replacePrinter(moved)
        statusTracker.replacePrinter(moved)
        // The id does not change with the copy, so the printer is marked up under the same key.
        statusTracker.markUp(printer.id)
    }

    /**
     * Point the saved printer record at [address] and rebind every consumer
     * (monitor, relocator, pending jobs) to it.
     */
    suspend fun replaceWith(
        printer: PrinterDto,
        address: String,
        port: Int,
        paperWidth: Int,
        isStar: Boolean,
    ): Boolean {
        val response = safeApiCallSimple {
            api.updatePrinter(
                printer.id,
                UpdatePrinterRequest(ipAddress = address, port = port, paperWidth = paperWidth),
            )
        }
        val saved = response.data
        // A reply marked successful but with no body also counts as failure; nothing is rebound
        // and the star flag is left alone.
        if (!response.success || saved == null) {
            Log.w(TAG, "Replacing printer ${printer.id} failed: ${response.error?.message}")
            return false
        }

        // The star flag is keyed by address, so it has to follow the new one.
        if (isStar) {
            starPrinterPrefs.setStar(address, true)
        }

        // Rebinds to the address the server returned, not the one passed in, so every consumer
        // follows what is actually stored.
        relocator.rememberMove(saved, saved.ipAddress)
        retryQueue.replacePrinter(saved)
        statusTracker.replacePrinter(saved)
        statusTracker.markUp(saved.id)
        return true
    }

    sealed interface SearchResult {
        /** One or more printers turned up. Needs a test print before it is saved — see [printTestSlip]. */
        data class Found(val addresses: List<String>) : SearchResult
        /** The saved address answered, so there is nothing to swap — just bring monitoring back. */
        data object WorkingAgain : SearchResult

        /** Nothing reachable. */
        data object NotFound : SearchResult
    }

    companion object {
        /**
         * A dead saved address costs at most 1.5 s before scanning starts.
         */
        private const val PROBE_TIMEOUT_MS = 1500
        private const val TAG = "PrinterFixer"
    }
}
