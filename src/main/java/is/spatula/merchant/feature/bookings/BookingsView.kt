package `is`.spatula.merchant.feature.bookings

/**
 * Top-level views of the bookings screen.
 *
 *  - [SCHEDULE] booking schedule.
 *  - [FLOOR] floor plan.
 */
internal enum class BookingsView { SCHEDULE, FLOOR }
