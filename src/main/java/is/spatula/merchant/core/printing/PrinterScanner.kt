package `is`.spatula.merchant.core.printing

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * Finds receipt printers over every route at once: built-in (Sunmi), USB, Wi-Fi and Bluetooth.
 * Each printer appears in [state] the moment its route reports it rather than after the whole scan.
 */
class PrinterScanner(private val context: Context) {

    /**
     * The application context is held, so receivers and the scanner outlive no Activity.
     */
    private val app: Context = context.applicationContext
    private var job: Job? = null

    enum class Channel { BUILT_IN, USB, WIFI, BLUETOOTH }
    enum class BluetoothStatus { OK, OFF, NO_PERMISSION, UNSUPPORTED }

    /** One printer, found on one route. [port] is 0 for Bluetooth, which addresses by MAC. */
    data class Found(
        val address: String,
        val port: Int,
        val channel: Channel,
        val name: String,
        val modelKnown: Boolean,
        val paired: Boolean = true,
        val isStar: Boolean = false,
        /** Paper width reported by the built-in printer; null on the other routes. */
        val paperWidthMm: Int? = null,
    )

    data class State(
        val printers: List<Found> = emptyList(),
        /** Nearby Bluetooth devices that did not look like printers. Kept off [printers]. */
        val otherBluetooth: List<Found> = emptyList(),
        val searching: Set<Channel> = emptySet(),
        val bluetooth: BluetoothStatus = BluetoothStatus.OK,
        val onWifi: Boolean = true,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Scan everything at once. Safe to call again: it starts clean. */
    fun start(scope: CoroutineScope) {
        /**
         * The previous scan is cancelled and all rows dropped, so a restart never mixes old and
         * new results.
         */
        job?.cancel()
        /**
         * Every route starts as searching and removes itself when done. An empty set means the
         * scan is over.
         */
        _state.value = State(searching = Channel.entries.toSet())
        job = scope.launch {
            launch { scanBuiltIn() }
            launch { scanUsb() }
            launch { scanWifi() }
            launch { scanBluetooth() }
        }
    }

    /** Stops every scan, including Bluetooth discovery. */
    fun stop() {
        job?.cancel()
        job = null
        // Also stops a discovery that the cancelled job might leave running.
        cancelDiscovery()
        _state.update { it.copy(searching = emptySet()) }
    }

    // --- Built-in (Sunmi Smart) -------------------------------------------------------------

    private fun scanBuiltIn() {
        if (SunmiDeviceDetector.isSunmiPrinterAvailable(app)) {
            val m = SunmiDeviceDetector.sunmiModelHint()
            add(Found(BUILT_IN_ADDRESS, 0, Channel.BUILT_IN,
                listOfNotNull("Sunmi", m).joinToString(" "), modelKnown = true,
                paperWidthMm = SunmiDeviceDetector.detectPaperWidthMm()))
        }
        // Called whether or not a built-in printer exists, so BUILT_IN always leaves searching.
        done(Channel.BUILT_IN)
    }

    // --- USB (OTG) --------------------------------------------------------------------------

    /** Lists attached USB printers, prefixing the maker's name when the vendor id is known. */
    private fun scanUsb() {
        val usb = PrinterDiscovery.listUsbPrinters(app)
        if (usb is PrinterDiscovery.UsbResult.Devices) {
            val manager = app.getSystemService(Context.USB_SERVICE) as? UsbManager
            for (found in usb.printers) {
                // Matches the attached device by address to read its vendor id. With no
                // UsbManager, make stays null and the system name is used as is.
                val device = manager?.deviceList?.values
                    ?.firstOrNull { UsbPrinterTransport.addressFor(it) == found.address }
                val make = device?.let { USB_VENDORS[it.vendorId] }
                // Prefix the maker only when the system's name does not already contain it.
                val label = when {
                    make == null -> found.name
                    // "Epson TM-T20" with make "Epson" stays as is; "TM-T20" becomes "Epson
                    // TM-T20".
                    found.name.contains(make, ignoreCase = true) -> found.name
                    else -> "$make ${found.name}"
                }
                add(Found(found.address, 0, Channel.USB, label, modelKnown = make != null))
            }
        }
        done(Channel.USB)
    }

    // --- Wi-Fi ------------------------------------------------------------------------------

    private suspend fun scanWifi() {
        val base = PrinterDiscovery.currentSubnetBase(app)
        if (base == null) {
            _state.update { it.copy(onWifi = false) }
            done(Channel.WIFI)
            return
        }
        // Identify at most four printers at once; probing the subnet stays fully parallel.
        val describeGate = Semaphore(4)
        // coroutineScope waits for all 254 probes, so done(WIFI) only follows the last one.
        withContext(Dispatchers.IO) {
            coroutineScope {
                (1..254).forEach { host ->
                    launch {
                        val addr = "$base.$host"
                        // Quick connect to the raw printing port (300 ms budget).
                        if (!PrinterDiscovery.probe(addr, WIFI_PORT, 300)) return@launch
                        // OFFICE hosts are never listed. LIKELY_OFFICE hosts are listed under
                        // their IP but never described.
                        val kind = NetworkPrinterKind.classify(addr).kind
                        if (kind == NetworkPrinterKind.Kind.OFFICE) return@launch
                        add(Found(addr, WIFI_PORT, Channel.WIFI, addr, modelKnown = false))
                        if (kind == NetworkPrinterKind.Kind.LIKELY_OFFICE) return@launch
                        // The permit is released in finally, so a describe() that throws cannot
                        // leave a slot held.
                        describeGate.acquire()
                        val model = try {
                            PrinterIdentity.describe(addr, WIFI_PORT)
                        } finally {
                            describeGate.release()
                        }
                        model?.label?.let { label ->
                            replace(addr) { it.copy(name = label, modelKnown = true) }
                        }
                    }
                }
            }
        }
        // Only reached after every host has been probed.
        done(Channel.WIFI)
    }

    // --- Bluetooth --------------------------------------------------------------------------

    /**
     * Lists bonded devices first, then, where discovery is allowed, searches for nearby ones until
     * the search reports finished or [DISCOVERY_MS] passes.
     */
    private suspend fun scanBluetooth() {
        val adapter = adapter()
        if (adapter == null) { bluetoothDone(BluetoothStatus.UNSUPPORTED); return }
        if (!adapter.isEnabled) { bluetoothDone(BluetoothStatus.OFF); return }
        if (!hasConnect()) { bluetoothDone(BluetoothStatus.NO_PERMISSION); return }

        // Reading the bonded devices can throw; then none are listed.
        runCatching { adapter.bondedDevices.orEmpty() }.getOrDefault(emptySet())
            .forEach { addBluetooth(it, paired = true) }

        // Discovery runs only on API 31+ with BLUETOOTH_SCAN granted; otherwise the bonded
        // devices above are the whole list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !hasScan()) {
            bluetoothDone(BluetoothStatus.OK)
            return
        }

        val finished = MutableStateFlow(false)
        // Set on the started broadcast. Until then a finished broadcast is treated as stale.
        var started = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND ->
                        intent.bluetoothDevice()?.let { d ->
                            addBluetooth(d, paired = runCatching { d.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false))
                        }
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> started = true
                    // Only trust "finished" if we saw a start: a stale end broadcast from an
                    // earlier search, delivered just after registering, must not cut this one off.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> if (started) finished.value = true
                }
            }
        }
        // The receiver is registered before discovery starts so the started broadcast and early
        // finds are not missed.
        ContextCompat.registerReceiver(app, receiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }, ContextCompat.RECEIVER_EXPORTED)

        try {
            // startDiscovery() can be refused; then only the bonded devices are listed.
            val discoveryStarted = runCatching { adapter.cancelDiscovery(); adapter.startDiscovery() }.getOrDefault(false)
            if (discoveryStarted) {
                // Bound the wait so a scan that never reports finished cannot hang this forever.
                withTimeoutOrNull(DISCOVERY_MS) { finished.first { it } }
            } else {
                // Returning inside try still runs finally, so discovery is cancelled and the
                // receiver removed.
                Log.w("PrinterScanner", "Bluetooth discovery refused; only paired printers listed")
                bluetoothDone(BluetoothStatus.OK)
                return
            }
        } finally {
            cancelDiscovery()
            // Wrapped so a receiver that is already gone cannot throw out of the finally block.
            runCatching { app.unregisterReceiver(receiver) }
        }
        bluetoothDone(BluetoothStatus.OK)
    }

    /**
     * Record a Bluetooth device that is a printer, or set it apart as something else to mute. Star is
     * shown even when the device does not say so, because some Star printers advertise a generic name;
     * everything else is decided by whether it identifies itself as a printer at all.
     */
    private fun addBluetooth(d: BluetoothDevice, paired: Boolean) {
        // A device whose address cannot be read is skipped entirely.
        val addr = runCatching { d.address }.getOrNull() ?: return
        val name = runCatching { d.name }.getOrNull()?.trim().orEmpty()
        val cls = runCatching { d.bluetoothClass?.deviceClass }.getOrNull()
        // A discovered device with no advertised name has nothing to identify it, so it is not
        // something a person can pick; leave it alone rather than list it as a bare address. A
        // bonded device keeps its row even with a blank name, since it was deliberately paired.
        if (name.isEmpty() && !paired) return
        // Star's MAC prefix marks a Star printer even under a generic name.
        val isStar = StarPrinterPreferences.looksLikeStar(name) ||
            addr.uppercase().startsWith("00:11:62")
        val row = Found(
            addr, 0, Channel.BLUETOOTH,
            when { name.isEmpty() -> addr; isStar && !name.contains("star", ignoreCase = true) -> "Star $name"
                else -> name },
            modelKnown = isStar, paired = paired, isStar = isStar,
        )
        // Non-printers go to otherBluetooth once each, and only if no printer row has this
        // address.
        if (BluetoothPrinterFilter.isPrinter(name, cls, isStar)) add(row)
        else _state.update { st ->
            if (st.otherBluetooth.none { it.address == addr } && st.printers.none { it.address == addr })
                st.copy(otherBluetooth = st.otherBluetooth + row) else st
        }
    }

    /**
     * Bond this printer so a sale can print to it. Returns false when Bluetooth is off, the
     * permission is missing, or the bond fails, so the caller can say so rather than hang.
     */
    @SuppressLint("MissingPermission") // guarded by hasConnect()
    suspend fun pair(address: String): Boolean {
        val adapter = adapter() ?: return false
        if (!hasConnect()) return false
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
        // An existing bond only needs the row updated. No new bond is requested.
        if (runCatching { device.bondState }.getOrNull() == BluetoothDevice.BOND_BONDED) {
            return markPaired(address)
        }
        // A discovery running alongside bonding slows it, so it is stopped first.
        cancelDiscovery()
        val result = MutableStateFlow<Boolean?>(null)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val d = intent.bluetoothDevice() ?: return
                // Broadcasts for other devices are dropped. Addresses are compared ignoring case.
                if (!d.address.equals(address, ignoreCase = true)) return
                // BOND_BONDING is ignored, so the wait continues until bonded, none or the
                // timeout.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED -> result.value = true
                    BluetoothDevice.BOND_NONE -> result.value = false
                }
            }
        }
        // Registered before createBond() so a quick bond-state change is not missed.
        ContextCompat.registerReceiver(app, receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        return try {
            // Android can refuse a bond outright; a false result here is reported to the caller.
            if (!runCatching { device.createBond() }.getOrDefault(false)) return false
            val ok = withTimeoutOrNull(PAIR_TIMEOUT_MS) { result.first { it != null } }
            // A timeout gives null here, which reports false.
            ok == true && markPaired(address)
        } finally {
            runCatching { app.unregisterReceiver(receiver) }
        }
    }

    /** Marks the row for this address as paired. */
    private fun markPaired(address: String): Boolean {
        // If no row has this address, nothing changes but true is still returned.
        replace(address) { it.copy(paired = true) }
        return true
    }

    // --- State helpers ----------------------------------------------------------------------

    private fun add(found: Found) = _state.update { s ->
        val i = s.printers.indexOfFirst { it.address.equals(found.address, true) }
        when {
            i < 0 -> s.copy(printers = s.printers + found)
            // The same printer can arrive twice (bonded, then a scan); a paired arrival promotes the row.
            found.paired && !s.printers[i].paired ->
                s.copy(printers = s.printers.toMutableList().also {
                    it[i] = it[i].copy(paired = true)
                })
            else -> s
        }
    }

    private fun replace(address: String, change: (Found) -> Found) = _state.update { s ->
        s.copy(printers = s.printers.map { if (it.address.equals(address, true)) change(it) else it })
    }

    private fun done(channel: Channel) = _state.update { it.copy(searching = it.searching - channel) }
    /**
     * Sets the status and ends the Bluetooth search in one update, so observers never see one
     * without the other.
     */
    private fun bluetoothDone(status: BluetoothStatus) =
        _state.update { it.copy(bluetooth = status, searching = it.searching - Channel.BLUETOOTH) }

    private fun adapter(): BluetoothAdapter? =
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun cancelDiscovery() {
        // cancelDiscovery() needs BLUETOOTH_SCAN; skip it without the grant and swallow any failure.
        if (!hasScan()) return
        runCatching { adapter()?.cancelDiscovery() }
    }

    // Below API 31 these permissions are install-granted and always held.
    private fun hasConnect() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT)
    private fun hasScan() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_SCAN)
    private fun granted(p: String) = ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED

    /**
     * API 33 added a typed getParcelableExtra. Older versions use the untyped, deprecated one.
     */
    private fun Intent.bluetoothDevice(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    companion object {
        const val BUILT_IN_ADDRESS = "builtin"
        /**
         * Upper bound on one discovery wait, in milliseconds.
         */
        private const val DISCOVERY_MS = 15_000L
        /**
         * Bonding may wait for a PIN prompt on the device, hence the long bound.
         */
        private const val PAIR_TIMEOUT_MS = 90_000L
        /**
         * Raw printing port probed on every Wi-Fi host.
         */
        private const val WIFI_PORT = 9100

        // USB vendor ids of receipt printer makers, for naming a USB printer.
        private val USB_VENDORS = mapOf(
            0x04B8 to "Epson",
            0x0519 to "Star",
            0x1504 to "Bixolon",
            0x154F to "SNBC",
            0x0DD4 to "Custom",
            0x0FE6 to "Xprinter",
            0x1FC9 to "Rongta",
            0x0483 to "Xprinter",
            0x28E9 to "Gprinter",
        )

        /**
         * Returns null for a vendor id not in USB_VENDORS.
         */
        internal fun usbMaker(vendorId: Int): String? = USB_VENDORS[vendorId]
    }
}
