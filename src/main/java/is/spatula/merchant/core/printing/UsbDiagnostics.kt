/*
 * Builds a plain-text USB report for support: host feature, OS and device model, then each
 * attached device with its VID:PID, class, permission state, every interface's endpoints, and
 * whether UsbPrinterTransport would print to it. It stops early with a short report when no
 * UsbManager is available or nothing is attached. It only reads state and never requests
 * permission or opens a device.
 */
package `is`.spatula.merchant.core.printing

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * Support/debug surface for USB printing: enumerate what Android actually
 * sees on the host controller, with enough detail to tell "nothing attached"
 * from "attached but not claimable".
 */
object UsbDiagnostics {

    fun report(context: Context): String {
        val app = context.applicationContext
        val sb = StringBuilder()

        val hasHost = app.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        sb.append("USB host support: ").append(if (hasHost) "yes" else "NO").append('\n')
        sb.append("Android ").append(Build.VERSION.RELEASE).append(" · ")
            .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')

        // A safe cast yields null rather than throwing when the service is missing, so the report
        // ends after the header lines.
        val usbManager = app.getSystemService(Context.USB_SERVICE) as? UsbManager
        if (usbManager == null) {
            sb.append("UsbManager: unavailable\n")
            return sb.toString()
        }

        val devices = usbManager.deviceList.values.toList()
        sb.append("Attached devices: ").append(devices.size).append('\n')

        if (devices.isEmpty()) {
            sb.append(
                "\nNothing is visible on the USB port. Check: printer on, " +
                    "data cable (not charge-only), OTG adapter on USB-C, and " +
                    "whether this tablet can charge and use USB at once.\n",
            )
            return sb.toString()
        }

        for (device in devices) {
            val name = device.productName
                ?: device.manufacturerName
                ?: "(unnamed)"
            // VID and PID are zero-padded four-digit lowercase hex, the same form addressFor uses,
            // so this line can be matched against a stored address.
            sb.append("\n• ").append(name)
                .append(String.format("  %04x:%04x", device.vendorId, device.productId))
                .append("\n  class ").append(device.deviceClass)
                .append(" · interfaces ").append(device.interfaceCount)
                .append(" · permission ")
                .append(if (usbManager.hasPermission(device)) "granted" else "NOT granted")
                .append('\n')

            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                sb.append("  if").append(i).append(" class ").append(iface.interfaceClass)
                // 7 = USB printer interface class
                if (iface.interfaceClass == 7) {
                    sb.append(" (printer)")
                }
                sb.append(": ")
                for (e in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(e)
                    // Direction 0 is USB_DIR_OUT; every other value is shown as IN.
                    val dir = if (ep.direction == 0) "OUT" else "IN"
                    // Raw endpoint type codes: 0 control, 2 bulk, 3 interrupt; 1 and any other
                    // value are labelled iso.
                    val type = when (ep.type) {
                        0 -> "ctrl"
                        2 -> "bulk"
                        3 -> "int"
                        else -> "iso"
                    }
                    sb.append(type).append('-').append(dir).append(' ')
                }
                sb.append('\n')
            }

            // isPrinterLike accepts any bulk OUT endpoint, so a device can show "yes" here without
            // any interface tagged "(printer)" above.
            val usable = UsbPrinterTransport.isPrinterLike(device)
            sb.append("  usable as printer: ")
                .append(
                    if (usable) "yes (${UsbPrinterTransport.addressFor(device)})"
                    else "NO: no bulk OUT endpoint",
                )
                .append('\n')
        }

        return sb.toString()
    }
}
