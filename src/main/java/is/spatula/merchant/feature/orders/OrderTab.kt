package `is`.spatula.merchant.feature.orders

/**
 * Tab model — a tab selects a status cohort.
 */
enum class OrderTab(val statuses: List<String>) {
    ACTIVE(listOf("pending", "confirmed", "preparing", "ready", "delivering")),
    /**
     * Shares pending and confirmed with ACTIVE, so a status alone doesn't decide the tab.
     */
    SCHEDULED(listOf("pending", "confirmed")),
    DONE(listOf("completed", "cancelled")),
}
