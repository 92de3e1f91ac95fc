package `is`.spatula.merchant.core.preferences

/**
 * Named sections of the end-of-day Z-report. Each entry's [key] is the
 * SharedPreferences key used to persist the on/off state.
 */
enum class EodSection(val key: String) {
    /**
     * The key strings are persisted. Renaming one resets that section to enabled.
     */
    Summary("summary"),
    Revenue("revenue"),
    Payment("payment"),
    OrderTypes("orderTypes"),
    TopSellers("topSellers"),
    BusiestHour("busiestHour"),
}
