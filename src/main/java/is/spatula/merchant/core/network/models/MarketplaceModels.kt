package `is`.spatula.merchant.core.network.models

/** The recognised marketplace `source` values (lowercased). */
val MARKETPLACE_SOURCES: Set<String> = setOf(
    "ubereats", "uber_eats", "uber",
    "doordash", "door_dash",
)

/** Courier status values treated as the courier heading in. */
internal val COURIER_HEADING_IN: Set<String> = setOf(
    "EN_ROUTE_TO_PICKUP", "ARRIVED_AT_PICKUP",
    "EN_ROUTE_TO_DROPOFF", "COMPLETED",
)

/** True when [source] names a third-party marketplace order. */
fun isMarketplaceSource(source: String?): Boolean =
    source?.lowercase()?.trim() in MARKETPLACE_SOURCES

/**
 * Normalise a backend `source` to one of the canonical tablet channel keys:
 * `ubereats`, `doordash`, or `direct`.
 */
fun channelKey(source: String?): String {
    // Null or unrecognised sources fall back to "direct", so " Uber " gives "ubereats" but null
    // gives "direct". Keep these aliases in step with MARKETPLACE_SOURCES.
    return when (source?.lowercase()?.trim()) {
        "ubereats", "uber_eats", "uber" -> "ubereats"
        "doordash", "door_dash"         -> "doordash"
        else                            -> "direct"
    }
}
