package `is`.spatula.merchant.feature.map

/**
 * UI-side display status for a delivery marker.
 */
internal enum class DeliveryDisplayStatus { WAITING, ASSIGNED, IN_TRANSIT, LATE }
