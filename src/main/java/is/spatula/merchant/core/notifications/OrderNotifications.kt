package `is`.spatula.merchant.core.notifications

/** Notification ids for new-order alerts, one per order so a repeated push replaces its entry. */
object OrderNotifications {
    fun idFor(orderId: String?): Int =
        (orderId?.takeIf { it.isNotBlank() }?.hashCode() ?: 0x0DE5) xor 0x0A1E
}
