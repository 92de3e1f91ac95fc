/*
 * Hands the cached printer list to the ESC/POS printer's prewarm call.
 */
package `is`.spatula.merchant.feature.main

internal suspend fun MainViewModel.fetchPendingOrdersPrewarm() {
  escPosPrinter.prewarm(printersCached())
}
