/*
 * Enumerates four printer kinds (network, Bluetooth, USB, manual), visible only inside this
 * module.
 */
package `is`.spatula.merchant.feature.settings

internal enum class PrinterType {
    NETWORK,
    BLUETOOTH,
    USB,
    MANUAL,
}
