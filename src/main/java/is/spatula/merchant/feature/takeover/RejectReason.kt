/*
 * Pairs a label resource id with an API string, and is private to this file.
 */
package `is`.spatula.merchant.feature.takeover

private data class RejectReason(val labelRes: Int, val apiValue: String)
