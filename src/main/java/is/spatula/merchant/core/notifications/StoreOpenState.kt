package `is`.spatula.merchant.core.notifications

/**
 * The store's open state as the main screen last saw it, for the push service: a new order that
 * arrives while the store is closed (a scheduled order) raises no alert, since the scheduled batch
 * surfaces it when the store opens. Until the main screen publishes a state, the store counts as
 * open so no alert is lost.
 */
object StoreOpenState {
    @Volatile
    var isAcceptingOrders: Boolean = true

    @Volatile
    var isCurrentlyOpen: Boolean = true

    /** Open as the scheduled batch judges it: accepting orders and within trading hours. */
    fun effectiveIsOpen(): Boolean = isAcceptingOrders && isCurrentlyOpen
}
