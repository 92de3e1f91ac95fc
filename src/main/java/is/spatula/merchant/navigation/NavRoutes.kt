/*
 * Holds the navigation route patterns and builds concrete routes from them; the builders must
 * produce strings that match the placeholders in ORDER_DETAIL and PRINTER_SETUP.
 */
package `is`.spatula.merchant.navigation

object NavRoutes {
    const val PAIRING     = "pairing"
    const val PIN_LOGIN   = "pin"
    const val MAIN        = "main"
    const val ORDERS      = "orders"
    const val ORDER_DETAIL = "orders/{orderId}?openChat={openChat}&uberReadyAt={uberReadyAt}"
    const val MENU        = "menu"
    const val MAP         = "map"
    const val SETTINGS    = "settings"
    const val PRINTER_SETUP = "settings/printers/{printerId}"
    const val UNPAIR      = "unpair"

    fun orderDetail(orderId: String, openChat: Boolean = false, uberReadyAt: Long = 0L): String {
        val params = buildList {
            if (openChat) add("openChat=true")
            if (uberReadyAt != 0L) add("uberReadyAt=$uberReadyAt")
        }
        // Only non-default arguments become query parameters, so orderDetail("42", uberReadyAt =
        // 900) gives "orders/42?uberReadyAt=900", while all defaults give a bare "orders/42".
        return if (params.isEmpty()) "orders/$orderId" else "orders/$orderId?${params.joinToString("&")}"
    }

    fun printerSetup(printerId: String) = "settings/printers/$printerId"
}
