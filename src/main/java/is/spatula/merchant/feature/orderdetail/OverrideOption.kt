/*
 * Pairs a status string with a resource id for its label.
 */
package `is`.spatula.merchant.feature.orderdetail

internal data class OverrideOption(val status: String, val labelRes: Int)
