/*
 * Fixed set of reasons, each paired with a code string equal to its name.
 */
package `is`.spatula.merchant.core.network.models

enum class MarketplaceReason(val code: String) {
    TOO_BUSY("TOO_BUSY"),
    ITEM_UNAVAILABLE("ITEM_UNAVAILABLE"),
    CLOSING_SOON("CLOSING_SOON"),
    OTHER("OTHER"),
}
