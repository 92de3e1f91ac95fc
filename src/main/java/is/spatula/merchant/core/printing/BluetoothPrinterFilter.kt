package `is`.spatula.merchant.core.printing

/**
 * Decides whether a discovered Bluetooth device is a receipt printer, from its
 * name and class-of-device (CoD).
 *
 * A device is admitted if it is a known Star, if its CoD is major Imaging with the
 * printer minor bit set, or if its name matches one of the printer name patterns.
 */
object BluetoothPrinterFilter {

    /**
     * Major class Imaging is 6 in bits 8–12, hence 0x600. Among Imaging minors, bit 7 marks a
     * printer.
     */
    private const val MAJOR_IMAGING = 0x600
    private const val MINOR_PRINTER_BIT = 0x80

    /**
     * The alternatives are joined with "|" and may match anywhere in the name. \b ties short codes
     * such as POS or TM- to a word start.
     */
    private val PRINTER_NAME = Regex(
        listOf(
            "print", "receipt", "thermal", "\\bPOS",
            "\\bTM-", "\\bTSP", "\\bmC-", "\\bSM-[LST]", "\\bSP\\s?7",
            "star", "epson", "bixolon", "\\bSRP",
            "citizen", "\\bCT-S", "xprinter", "\\bXP-\\d", "rongta", "\\bRPP?\\d", "\\bMTP",
            "\\bMPT", "\\bPT-?\\d", "\\bBTP", "zjiang", "goojprt", "munbyn", "hprt",
            "sewoo", "woosim", "netum", "peripage", "issyzone", "sunmi"
        ).joinToString("|"),
        RegexOption.IGNORE_CASE
    )

    /**
     * A device is a printer if it's a known Star, if its CoD is Imaging with the
     * printer minor bit, or if we recognise its name.
     */
    fun isPrinter(name: String, deviceClass: Int?, isStar: Boolean): Boolean {
        // A known Star is admitted before its class or name is looked at.
        if (isStar) return true
        // 0x1F00 masks the CoD major device class.
        if (deviceClass != null &&
            (deviceClass and 0x1F00) == MAJOR_IMAGING &&
            (deviceClass and MINOR_PRINTER_BIT) != 0
        ) return true
        // For example, "TM-m30" matches \bTM- and "Receipt Printer" matches print.
        return PRINTER_NAME.containsMatchIn(name)
    }
}
