/*
 * Same shape as RejectReason, but internal, so it is usable across the module.
 */
package `is`.spatula.merchant.feature.takeover

internal data class SchedRejectReason(val labelRes: Int, val apiValue: String)
