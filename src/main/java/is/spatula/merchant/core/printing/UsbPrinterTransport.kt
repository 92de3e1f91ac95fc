package `is`.spatula.merchant.core.printing

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import `is`.spatula.merchant.core.network.models.PrinterDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** True when this printer is addressed over USB (the Sunmi internal printer never is). */
fun PrinterDto.usesUsb(): Boolean =
    connectionType != "sunmi_internal" && UsbPrinterTransport.isUsbAddress(ipAddress)

/**
 * Writes raw printer bytes to a receipt printer attached over USB.
 *
 * Addresses are the string `usb:<vendorId hex>:<productId hex>`.
 * Printer selection is by VID:PID, with Android permission granted to
 * that exact device via [UsbManager.hasPermission] /
 * [UsbManager.requestPermission].
 *
 * Write strategy: claim the printer-class interface (class 7) when the
 * device has one, otherwise any interface with a bulk OUT endpoint, and
 * push everything to that bulk OUT endpoint.
 */
@Singleton
class UsbPrinterTransport @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Fetched on every access and null when the system has no USB service.
     */
    private val usbManager: UsbManager?
        get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** Attached USB devices that expose a bulk OUT endpoint. */
    fun listPrinters(): List<UsbDevice> = usbManager
        ?.deviceList
        ?.values
        ?.filter { isPrinterLike(it) }
        .orEmpty()

    /**
     * Two attached printers with the same VID:PID cannot be told apart, so the first one in
     * deviceList is used.
     */
    private fun findDevice(address: String): UsbDevice? {
        val (vid, pid) = parseAddress(address) ?: return null
        return usbManager?.deviceList?.values?.firstOrNull {
            it.vendorId == vid && it.productId == pid
        }
    }

    // --- permissions -----------------------------------------------------
    //
    // `hasPermission` after `requestPermission` is not immediately true —
    // the grant arrives via the broadcast. The broadcast receiver is
    // registered and torn down per request; the Mutex keeps two
    // concurrent prints from requesting permission at the same time.

    private enum class Permission { GRANTED, DENIED, TIMEOUT }

    private val permissionMutex = Mutex()

    private suspend fun ensurePermission(device: UsbDevice): Permission {
        val manager = usbManager ?: return Permission.DENIED
        // Fast path that skips the lock when permission is already held.
        if (manager.hasPermission(device)) return Permission.GRANTED
        return permissionMutex.withLock {
            // Checked again under the lock, since a request that held the lock may have been
            // granted for this device while this caller waited.
            if (manager.hasPermission(device)) return@withLock Permission.GRANTED
            // On timeout the coroutine is cancelled and the result is null. Cancellation runs the
            // handler below, so the receiver is unregistered either way.
            when (withTimeoutOrNull(PERMISSION_TIMEOUT_MS) {
                suspendCancellableCoroutine { cont ->
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(ctx: Context?, intent: Intent?) {
                            if (intent?.action != ACTION_USB_PERMISSION) return
                            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            // Unregistering a second time throws. The cancellation handler may
                            // also run, so both calls are wrapped.
                            runCatching { context.unregisterReceiver(this) }
                            // After a timeout the continuation is already cancelled, so a late
                            // answer only unregisters the receiver.
                            if (cont.isActive) {
                                cont.resume(granted)
                            }
                        }
                    }
                    val filter = IntentFilter(ACTION_USB_PERMISSION)
                    // not exported on 33+, so only this app's broadcast reaches it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        context.registerReceiver(receiver, filter)
                    }
                    // Without this the receiver would stay registered after a timeout or a
                    // cancelled print.
                    cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
                    // package-targeted broadcast; mutable on 12+ so the system
                    // can add the granted extra
                    val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                    val pi = PendingIntent.getBroadcast(
                        context, 0,
                        Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                        piFlags,
                    )
                    // Requested only after the receiver is registered, so the answer cannot arrive
                    // before there is a listener.
                    manager.requestPermission(device, pi)
                }
            }) {
                true -> Permission.GRANTED
                false -> Permission.DENIED
                // no answer within PERMISSION_TIMEOUT_MS
                null -> {
                    Log.w(TAG, "USB permission request timed out for ${device.deviceName}")
                    Permission.TIMEOUT
                }
            }
        }
    }

    /** Returns success or a human-readable failure, never throws. */
    suspend fun printRaw(address: String, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // error() throws IllegalStateException, and this turns it into a failed Result
            // carrying the message.
            runCatching {
                val manager = usbManager
                    ?: error("USB_UNAVAILABLE: this device has no USB host support")
                val device = findDevice(address)
                    ?: error("USB_NOT_ATTACHED: no USB printer matching $address is plugged in")
                // productName can be null, and then the address stands in for it in messages.
                val name = device.productName ?: address
                val (iface, endpoint) = when (ensurePermission(device)) {
                    Permission.GRANTED -> findBulkOut(device)
                        ?: error("USB_NO_BULK_ENDPOINT: $name exposes no bulk OUT endpoint")
                    Permission.DENIED -> error(
                        "USB_PERMISSION_DENIED: permission was refused for $name. Tap Allow on the USB prompt",
                    )
                    Permission.TIMEOUT -> error(
                        "USB_PERMISSION_TIMEOUT: nobody answered the USB permission prompt for $name",
                    )
                }
                // Permission is resolved before this lock is taken, so a pending prompt does not
                // hold up a job that already has access.
                mutex.withLock {
                    val conn = manager.openDevice(device)
                        ?: error("USB_OPEN_FAILED: could not open $name")
                    try {
                        // force = true asks Android to detach any kernel driver bound to the
                        // interface.
                        if (!conn.claimInterface(iface, true)) {
                            error("USB_CLAIM_FAILED: another driver holds $name")
                        }
                        // An empty byte array skips the loop but still opens, claims and releases
                        // the device.
                        var sent = 0
                        while (sent < bytes.size) {
                            // For example, 1300 bytes go out as 512, 512 and 276.
                            val len = minOf(WRITE_BLOCK, bytes.size - sent)
                            val wrote = conn.bulkTransfer(
                                endpoint, bytes.copyOfRange(sent, sent + len), len, TRANSFER_TIMEOUT_MS,
                            )
                            // A negative result means error or timeout. Zero would never advance
                            // `sent` and would loop forever, so it also fails.
                            if (wrote <= 0) {
                                error("USB_WRITE_FAILED: bulkTransfer returned $wrote at byte $sent of ${bytes.size}")
                            }
                            // Advances by the count actually written, so after a short write the
                            // next block starts at the unsent remainder.
                            sent += wrote
                        }
                        Log.d(TAG, "USB print OK: ${bytes.size} bytes to $name")
                    } finally {
                        // Released before close. Failures here are swallowed so they never replace
                        // the error thrown inside the try.
                        runCatching { conn.releaseInterface(iface) }
                        runCatching { conn.close() }
                    }
                }
                Unit
            }.onFailure {
                Log.w(TAG, "USB print to $address failed: ${it.message}")
            }
        }

    // one print job at a time on the USB connection
    private val mutex = Mutex()

    companion object {
        private const val TAG = "UsbPrinterTransport"

        const val USB_PREFIX = "usb:"

        /** Per-transfer timeout, ms. */
        private const val TRANSFER_TIMEOUT_MS = 3000

        /** How long to wait for an answer to the permission prompt. */
        private const val PERMISSION_TIMEOUT_MS = 30_000L

        private const val ACTION_USB_PERMISSION = "is.spatula.merchant.USB_PERMISSION"

        /** Bytes per bulk transfer. */
        private const val WRITE_BLOCK = 512

        /** Address for a device: `usb:` plus VID:PID in hex. */
        fun addressFor(device: UsbDevice): String =
            USB_PREFIX + "%04x:%04x".format(device.vendorId, device.productId)

        /** VID:PID of a stored USB address, hex-parsed. */
        fun parseAddress(address: String): Pair<Int, Int>? =
            USB_REGEX.find(address.trim())?.destructured?.let { (vid, pid) ->
                vid.toInt(16) to pid.toInt(16)
            }

        /** Is this a well-formed `usb:<vid>:<pid>` address. */
        fun isUsbAddress(address: String): Boolean =
            USB_REGEX.matches(address.trim())

        // Exactly four hex digits per id, which matches the %04x output of addressFor. Ids above
        // 0xFFFF would not round-trip.
        private val USB_REGEX = Regex("""^usb:([0-9a-fA-F]{4}):([0-9a-fA-F]{4})$""")

        /** First bulk OUT endpoint, preferring the printer class when the
         * device declares it but accepting any bulk OUT otherwise. */
        fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
            fun scan(printerOnly: Boolean): Pair<UsbInterface, UsbEndpoint>? {
                for (i in 0 until device.interfaceCount) {
                    val iface = device.getInterface(i)
                    if (printerOnly && iface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
                    for (e in 0 until iface.endpointCount) {
                        val ep = iface.getEndpoint(e)
                        if (ep.direction == UsbConstants.USB_DIR_OUT &&
                            ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                        ) {
                            return iface to ep
                        }
                    }
                }
                return null
            }
            // Two passes, so a printer-class interface wins even when another interface comes
            // earlier in the list.
            return scan(printerOnly = true) ?: scan(printerOnly = false)
        }

        /** Has a bulk OUT endpoint to print to. */
        fun isPrinterLike(device: UsbDevice): Boolean = findBulkOut(device) != null
    }
}
