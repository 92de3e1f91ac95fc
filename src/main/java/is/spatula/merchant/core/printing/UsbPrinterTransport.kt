package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.network.models.PrinterDto

/** True when this printer is addressed over USB (the Sunmi internal printer never is). */
fun PrinterDto.usesUsb(): Boolean =
    connectionType != "sunmi_internal" && UsbPrinterTransport.isUsbAddress(ipAddress)
