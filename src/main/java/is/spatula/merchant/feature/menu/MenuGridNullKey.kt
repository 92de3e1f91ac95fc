/*
 * A key function that returns null for any item it is given.
 */
package `is`.spatula.merchant.feature.menu

object MenuGridNullKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
