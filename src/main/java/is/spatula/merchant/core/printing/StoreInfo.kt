/*
 * Holds a store's name, currency, country, locale and timezone together as one immutable value.
 */
package `is`.spatula.merchant.core.printing

data class StoreInfo(
    val name: String,
    val currency: String,
    val country: String,
    val locale: String,
    val timezone: String
)
