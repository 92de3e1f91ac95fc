package `is`.spatula.merchant.core.printing

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Detects whether this device has the Sunmi built-in printer.
 *
 * Checks for the Sunmi AIDL printer service package.
 */
object SunmiDeviceDetector {

    /**
     * The presence of this package alone decides printer availability.
     */
    private const val SUNMI_PRINTER_PACKAGE = "woyou.aidlservice.jiuiv5"

    /**
     * Check if the Sunmi printer service APK is installed on this device.
     */
    fun isSunmiPrinterAvailable(context: Context): Boolean {
        return try {
            // API 33 and later take the PackageInfoFlags overload, and older levels take the
            // int-flag overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    SUNMI_PRINTER_PACKAGE,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(SUNMI_PRINTER_PACKAGE, 0)
            }
            // Reached only when getPackageInfo returned without throwing.
            true
        } catch (_: Throwable) {
            // NameNotFoundException, SecurityException, or others — no Sunmi printer
            false
        }
    }

    /**
     * Check if this device is likely a Sunmi device (for UI hints, not capability detection).
     */
    @Suppress("unused")
    fun sunmiModelHint(): String? {
        // A case-insensitive substring test, so any manufacturer string containing "sunmi"
        // qualifies.
        if (!Build.MANUFACTURER.lowercase().contains("sunmi")) return null
        return Build.MODEL
    }

    /** Get paper width in mm based on Sunmi device model. */
    fun detectPaperWidthMm(): Int {
        // A null model becomes an empty string and falls through to 58 mm.
        val model = Build.MODEL?.uppercase() ?: ""
        return when {
            // A substring test, so any model name containing one of these codes anywhere is
            // treated as 80 mm.
            model.contains("T1") || model.contains("T2") || model.contains("T3") ||
            model.contains("D2") || model.contains("D3") -> 80
            else -> 58 // other and unknown models default to 58mm
        }
    }
}
