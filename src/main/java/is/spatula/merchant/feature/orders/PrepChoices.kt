/*
 * Bundles the preset prep minutes with the default choice.
 */
package `is`.spatula.merchant.feature.orders

data class PrepChoices(val presets: List<Int>, val defaultMinutes: Int) {
  companion object {
    val FALLBACK = PrepChoices(listOf(10, 15, 20, 30), 20)
  }
}
