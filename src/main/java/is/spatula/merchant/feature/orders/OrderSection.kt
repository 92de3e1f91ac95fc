package `is`.spatula.merchant.feature.orders

/**
 * The three section bands on the ACTIVE tab, each a grouping of
 * [OrderTab.ACTIVE] by lifecycle state.
 */
enum class OrderSection(val statuses: List<String>) {
    /**
     * Together the sections split ACTIVE's statuses, and each status belongs to exactly one
     * section.
     */
    NEEDS_ACTION(listOf("pending")),
    IN_KITCHEN(listOf("confirmed", "preparing")),
    READY(listOf("ready", "delivering")),
}
