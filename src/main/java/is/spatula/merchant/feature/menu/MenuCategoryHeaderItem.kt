/*
 * Draws the header row for one menu category inside a lazy list item. It works out the name to
 * show, the product count and whether the category is expanded, then builds four click callbacks
 * and passes them to CategoryHeader. Each callback is stored in the composition with
 * rememberedValue and rebuilt only when the composer reports that something it captures has
 * changed. This lets recomposition reuse the same lambda instances when nothing relevant moved.
 * The four remember groups must stay in this order, because stored values are read back by
 * position.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.MenuCategoryDto
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

internal class MenuCategoryHeaderItem(val category: MenuCategoryDto, val products: List<MenuProductDto>, val expandedCategories: Set<String>, val pausedInCat: Int, val canPauseSize: Boolean, val onToggleCategory: Function1<String, Unit>, val onPauseSize: Function1<MenuCategoryDto, Unit>, val onPauseAllInCategory: Function2<String, List<String>, Unit>, val onResumeAllInCategory: Function1<List<String>, Unit>) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int
  ) {
    // The body runs unless the changed flags mark the inputs as unchanged and the composer is
    // skipping. In that case skipToGroupEnd keeps the previous output.
    if (changed and 0b00010001 != 0b00010000 || !composer.skipping) {
      if (isTraceInProgress()) traceEventStart(-625005493, changed, -1, "is.spatula.merchant.feature.menu.MenuList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuScreen.kt:806)")
      val modifier = Modifier.padding(horizontal = Spacing.listHorizontal)
      // A blank display name falls back to the category name
      val categoryName = category.displayName?.takeIf { 
                it.isNotBlank()
              } ?: category.name
      val productCount = products.size
      // Expansion is keyed by category id. An empty expandedCategories set draws every category
      // collapsed.
      val isExpanded = expandedCategories.contains(category.id)
      // Callbacks are remembered and recreated only when their inputs change
      composer.startReplaceGroup(1321432227)
      // The non-short-circuit or makes both changed calls run, so each one records its current
      // value for the next pass.
      val toggleChanged = composer.changed(onToggleCategory) or composer.changed(category)
      var onToggle = composer.rememberedValue()
      if (toggleChanged || onToggle === Composer.Empty) {
        onToggle = { onToggleCategory.invoke(category.id) }
        composer.updateRememberedValue(onToggle)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(1321434555)
      val pauseSizeChanged = composer.changed(onPauseSize) or composer.changed(category)
      var onPause = composer.rememberedValue()
      if (pauseSizeChanged || onPause === Composer.Empty) {
        onPause = { onPauseSize.invoke(category) }
        composer.updateRememberedValue(onPause)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(1321436840)
      // changedInstance compares products by identity. A new list instance with equal contents
      // still rebuilds this callback.
      val pauseCategoryChanged = composer.changed(onPauseAllInCategory) or composer.changed(category) or composer.changedInstance(products)
      var onPauseCategory = composer.rememberedValue()
      if (pauseCategoryChanged || onPauseCategory === Composer.Empty) {
        // Product ids are read when the callback runs, not when it is built, and an empty category
        // sends an empty list. The name uses the same blank fallback as categoryName: displayName
        // "  " with name "Drinks" sends "Drinks".
        onPauseCategory = { 
          val productIds = products.map { it.id }
          onPauseAllInCategory.invoke(category.displayName?.takeIf { 
                it.isNotBlank()
              } ?: category.name, productIds)
        }
        composer.updateRememberedValue(onPauseCategory)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(1321446291)
      // This callback captures only the product list, so a change to category alone keeps the old
      // lambda.
      val resumeCategoryChanged = composer.changed(onResumeAllInCategory) or composer.changedInstance(products)
      var onResumeCategory = composer.rememberedValue()
      if (resumeCategoryChanged || onResumeCategory === Composer.Empty) {
        onResumeCategory = { 
          val productIds = products.map { it.id }
          onResumeAllInCategory.invoke(productIds)
        }
        composer.updateRememberedValue(onResumeCategory)
      }
      composer.endReplaceGroup()
      // The casts are needed because rememberedValue returns Any?. Each slot here holds the lambda
      // stored in its own group.
      CategoryHeader(categoryName, productCount, pausedInCat, isExpanded, canPauseSize, onToggle as () -> Unit, onPause as () -> Unit, modifier, onPauseCategory as () -> Unit, onResumeCategory as () -> Unit, composer, 0b110000000000000000000000, 0b00000000)
      if (isTraceInProgress()) traceEventEnd()
    } else composer.skipToGroupEnd()
  }
}
