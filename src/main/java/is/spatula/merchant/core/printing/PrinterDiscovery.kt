package `is`.spatula.merchant.core.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detects printers reachable from this phone: raw-print sockets on the
 * WiFi /24, paired Bluetooth devices and host-attached USB printers.
 */
object PrinterDiscovery {

    /** When set, [scanSubnet] drops hosts classified as office printers by default. */
    @Volatile
    var officeFilterOn: Boolean = false

    data class NetworkPrinter(
        val ipAddress: String,
        val port: Int = EscPosPrinter.DEFAULT_PORT
    )

    /**
     * Probe the entire /24 surrounding this phone's WiFi IP for a raw-print
     * socket on [port]. Returns whoever answers within [perHostTimeoutMs] ms.
     * Returns an empty list when no WiFi subnet is known.
     */
    suspend fun scanLocalNetwork(
        context: Context,
        port: Int = EscPosPrinter.DEFAULT_PORT,
        perHostTimeoutMs: Int = 250
    ): List<NetworkPrinter> = withContext(Dispatchers.IO) {
        /**
         * Without a WiFi IPv4 address no probe is made.
         */
        val base = currentSubnetBase(context) ?: return@withContext emptyList()
        scanSubnet(base, port, perHostTimeoutMs)
    }

    /**
     * Same as [scanLocalNetwork] but scans a specific subnet base ("10.0.5")
     * instead of the WiFi-attached one. Useful for the manual-input fallback
     * where the user types an IP that's outside what Android reports as the
     * current subnet.
     *
     * If [skipOffice] is true, hosts that [NetworkPrinterKind] classifies as
     * office or likely-office printers are dropped.
     */
    suspend fun scanSubnet(
        baseIp: String,
        port: Int = EscPosPrinter.DEFAULT_PORT,
        perHostTimeoutMs: Int = 250,
        skipOffice: Boolean = officeFilterOn
    ): List<NetworkPrinter> = withContext(Dispatchers.IO) {
        // All probes finish, or are cancelled, before the list is returned.
        coroutineScope {
            (1..254).map { host ->
                async {
                    val ip = "$baseIp.$host"
                    // A closed port or a timeout gives null, which filterNotNull removes.
                    if (!probe(ip, port, perHostTimeoutMs)) return@async null
                    if (!skipOffice) return@async NetworkPrinter(ip, port)
                    // Only hosts that answered and passed the filter reach classification, so no
                    // host is classified when skipOffice is false.
                    when (NetworkPrinterKind.classify(ip).kind) {
                        NetworkPrinterKind.Kind.OFFICE,
                        NetworkPrinterKind.Kind.LIKELY_OFFICE -> null  // keep only non-office
                        else -> NetworkPrinter(ip, port)
                    }
                }
            }.awaitAll()
                .filterNotNull()
        }
    }

    data class BluetoothPrinter(val name: String, val address: String)

    sealed class BluetoothResult {
        data class Devices(val printers: List<BluetoothPrinter>) : BluetoothResult()
        object Unsupported : BluetoothResult()
        /** No BLUETOOTH_CONNECT grant — caller should request the runtime perm. */
        object PermissionMissing : BluetoothResult()
        object Disabled : BluetoothResult()
    }

    /**
     * List the bonded Bluetooth devices as printer candidates.
     *
     * Strictly bonded devices — no discovery scan, no connect. If the user
     * hasn't paired anything yet this returns an empty Devices list.
     */
    fun listPairedBluetoothPrinters(context: Context): BluetoothResult {
        val mgr = context.applicationContext
            .getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return BluetoothResult.Unsupported
        val adapter: BluetoothAdapter = mgr.adapter ?: return BluetoothResult.Unsupported
        // The adapter state is checked before the permission, so a disabled adapter reports
        // Disabled even without a grant.
        if (!adapter.isEnabled) return BluetoothResult.Disabled
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31). Older versions
        // skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return BluetoothResult.PermissionMissing
        }
        // A SecurityException here still maps to PermissionMissing, and a null set counts as no
        // paired devices.
        val bonded = try {
            adapter.bondedDevices ?: emptySet()
        } catch (_: SecurityException) {
            return BluetoothResult.PermissionMissing
        }
        val printers = bonded.mapNotNull { dev ->
            // Devices whose name or address can't be read are skipped.
            val name = (try { dev.name } catch (_: SecurityException) { null })
                ?: return@mapNotNull null
            val addr = (try { dev.address } catch (_: SecurityException) { null })
                ?: return@mapNotNull null
            BluetoothPrinter(name, addr)
        }
        return BluetoothResult.Devices(printers)
    }

    sealed interface UsbResult {
        data class Devices(
            val printers: List<UsbPrinter>,
            /** Attached USB devices our heuristic didn't read as a printer — reported
                 so the user can see a device that's actually a printer. */
            val others: List<String> = emptyList()
        ) : UsbResult
        data object Unsupported : UsbResult
    }

    data class UsbPrinter(
        val name: String,
        /** [UsbPrinterTransport.addressFor] of the device. */
        val address: String
    )

    /**
     * List host-attached USB printer devices currently visible to the
     * Android [UsbManager]. Currently-attached only.
     *
     * Returns [UsbResult.Unsupported] when the hardware lacks USB-host.
     * Classification is done by [UsbPrinterTransport.isPrinterLike].
     */
    fun listUsbPrinters(context: Context): UsbResult {
        val appCtx = context.applicationContext
        /**
         * Devices without USB-host support report Unsupported before the UsbManager is looked up.
         */
        if (!appCtx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            return UsbResult.Unsupported
        }
        val mgr = appCtx.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return UsbResult.Unsupported
        val all = mgr.deviceList.values.toList()
        // Diagnostic: log every attached USB device with its classification verdict.
        Log.w(
            "PrinterDiscovery",
            "USB host: ${all.size} device(s) attached — " + all.joinToString("; ") { d ->
                String.format(
                    "%04x:%04x cls=%d ifaces=%d printerLike=%s '%s'",
                    d.vendorId, d.productId, d.deviceClass, d.interfaceCount,
                    UsbPrinterTransport.isPrinterLike(d), d.productName.orEmpty()
                )
            }
        )
        /**
         * Every attached device lands in exactly one of others or printers. Each label uses the
         * product name, then the manufacturer, then "USB", followed by the ids in hex, e.g. "USB
         * (1234:0abc)".
         */
        val others = all.filter { !UsbPrinterTransport.isPrinterLike(it) }
            .map { d -> "${d.productName?.ifBlank { null } ?: d.manufacturerName?.ifBlank { null } ?: "USB"} (${"%04x:%04x".format(d.vendorId, d.productId)})" }
        val printers = all
            .filter { UsbPrinterTransport.isPrinterLike(it) }
            .map { dev ->
                UsbPrinter(
                    name = dev.productName?.ifBlank { null }
                        ?: dev.manufacturerName?.ifBlank { null }
                        // Fallback label shows vendor:product as hex.
                        ?: "USB printer %04x:%04x".format(dev.vendorId, dev.productId),
                    address = UsbPrinterTransport.addressFor(dev)
                )
            }
        return UsbResult.Devices(printers, others)
    }

    suspend fun probe(ip: String, port: Int = EscPosPrinter.DEFAULT_PORT, timeoutMs: Int = 500): Boolean {
        return withContext(Dispatchers.IO) {
            // A timeout gives null, which becomes false, so probe reports only reachability and
            // never throws for an unreachable host.
            withTimeoutOrNull(timeoutMs.toLong()) {
                // A refused connection, an unreachable host or a malformed address all become
                // false.
                runCatching {
                    // The socket is closed as soon as the check is done, and nothing is sent to
                    // the printer.
                    Socket().use { sock ->
                        sock.connect(InetSocketAddress(ip, port), timeoutMs)
                        sock.isConnected
                    }
                }.getOrDefault(false)
            } ?: false
        }
    }

    fun currentSubnetBase(context: Context): String? {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        val info = wm.connectionInfo ?: return null
        val ipInt = info.ipAddress
        // An address of 0 means WiFi has no IPv4 address.
        if (ipInt == 0) return null
        val ip = Formatter.formatIpAddress(ipInt)    // e.g. "192.168.1.42"
        return ip.substringBeforeLast('.')           // "192.168.1"
    }

    /**
     * Extract /24 base from any IPv4 in that subnet. Returns null on
     * malformed input. Used by the manual-entry path when user types
     * "10.0.5.25" — we want to scan 10.0.5.0/24.
     */
    fun subnetBaseOf(ip: String): String? {
        // Surrounding whitespace is ignored.
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        if (!parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }) return null
        return parts.take(3).joinToString(".")
    }
}
