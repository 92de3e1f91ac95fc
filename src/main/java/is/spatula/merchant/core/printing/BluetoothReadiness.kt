package `is`.spatula.merchant.core.printing

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Is the Bluetooth printer we are about to dispatch to actually reachable?
 *
 * Checks, in order, that the device has a Bluetooth adapter, that the app may
 * connect, that the adapter is enabled, and that the given printer is paired.
 */
object BluetoothReadiness {

    /**
     * [macAddress] is checked against the devices actually paired, so a different
     * paired printer does not count.
     */
    fun check(context: Context, macAddress: String): State {
        // No Bluetooth manager or no adapter means UNSUPPORTED.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return State.UNSUPPORTED

        // Checked first because on Android 12+ the adapter calls below need BLUETOOTH_CONNECT.
        if (!hasConnectPermission(context)) return State.NO_PERMISSION

        // The adapter may still refuse access here, e.g. if permission is revoked after the check.
        // That is reported as NO_PERMISSION.
        val enabled = try {
            adapter.isEnabled
        } catch (e: SecurityException) {
            return State.NO_PERMISSION
        }
        if (!enabled) return State.OFF

        val found = try {
            // Trimmed and compared ignoring case, so "aa:bb:cc:dd:ee:ff" matches the adapter's
            // uppercase address.
            val wanted = macAddress.trim()
            (adapter.bondedDevices ?: emptySet()).any { it.address.equals(wanted, ignoreCase = true) }
        } catch (e: SecurityException) {
            return State.NO_PERMISSION
        }
        // Each result reflects the first check that failed, in the order above.
        return if (found) State.READY else State.NOT_PAIRED
    }

    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The findings that should surface as a printer status cause. [State.UNSUPPORTED]
     * and [State.READY] map to none.
     */
    fun causeOf(state: State): PrinterStatusTracker.Cause? = when (state) {
        State.NO_PERMISSION -> PrinterStatusTracker.Cause.BLUETOOTH_PERMISSION
        State.OFF -> PrinterStatusTracker.Cause.BLUETOOTH_OFF
        State.NOT_PAIRED -> PrinterStatusTracker.Cause.BLUETOOTH_NOT_PAIRED
        State.UNSUPPORTED, State.READY -> null
    }

    enum class State {
        /** No Bluetooth manager or adapter on this device. */
        UNSUPPORTED,

        /** Android 12+ missing BLUETOOTH_CONNECT, or the adapter refused access. */
        NO_PERMISSION,

        /** Adapter present but disabled. */
        OFF,

        /** Enabled, but this printer is not among the paired devices. */
        NOT_PAIRED,

        /** Enabled and this printer is paired. */
        READY,
    }
}
