package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.network.models.PrinterDto

/**
 * True if this saved printer is reached over Bluetooth: anything that is not
 * `sunmi_internal` and whose address is a Bluetooth MAC.
 */
fun PrinterDto.usesBluetooth(): Boolean =
    connectionType != "sunmi_internal" &&
        BluetoothPrinterTransport.isBluetoothMac(ipAddress)
