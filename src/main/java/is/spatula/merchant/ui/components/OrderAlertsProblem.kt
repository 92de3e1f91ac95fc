package `is`.spatula.merchant.ui.components

/**
 * Which problem the order alerts banner is surfacing. All but [NOT_SUPPORTED] can be fixed from
 * the banner.
 */
enum class OrderAlertsProblem {
    NOTIFICATIONS_BLOCKED,
    NOT_SET_UP,
    SETUP_FAILED,
    /**
     * The only value the banner treats as unfixable.
     */
    NOT_SUPPORTED,
}
