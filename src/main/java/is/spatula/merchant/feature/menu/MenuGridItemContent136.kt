/*
 * Renders a single lazy-grid product cell from items[index]. It flags whether that product matches
 * the expanded id and the pausing id, and wires three cached actions into ProductRow. The caller's
 * changed bits are combined with fresh checks of scope and index into dirty, which decides whether
 * the composer can skip the cell. Each action lives in its own replace group inside an outer group
 * and is recreated only when its callback or the product instance changes.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

class MenuGridItemContent136(val items: List<MenuProductDto>, val expandedProductId: String?, val pausingProductId: String?, val onToggleProductExpand: Function1<String, Unit>, val onPauseProduct: Function1<MenuProductDto, Unit>, val onResumeProduct: Function1<MenuProductDto, Unit>) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    var dirty: Int = changed
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    // When the caller left the scope bits unset, scope is compared here.
    if (changed and 0b0110 == 0) dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
    // The index bits are filled in the same way when the caller gave none.
    if (changed and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    // Skipping happens only when dirty reports unchanged inputs and the composer is skipping.
    if (dirty and 0b10010011 == 0b10010010 && composer.skipping) composer.skipToGroupEnd() else {
      if (isTraceInProgress()) traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
      // An index outside items makes get throw.
      val product = items.get(index)
      composer.startReplaceGroup(-1491539807)
      val modifier = Modifier.padding(horizontal = Spacing.sm)
      // Equality with a null id is never true, so no cell expands while expandedProductId is null.
      val isExpanded = expandedProductId == product.id
      // At most the products whose id equals pausingProductId show the pausing state.
      val isPausing = pausingProductId == product.id
      // Callbacks are remembered per product and recreated only when the callback or product changes
      composer.startReplaceGroup(1475915984)
      // A new product instance rebuilds the lambda even if it is equal to the old one, because the
      // check is by identity.
      val toggleChanged = composer.changed(onToggleProductExpand) or composer.changedInstance(product)
      var onToggle = composer.rememberedValue()
      if (toggleChanged || onToggle === Composer.Empty) {
        onToggle = { onToggleProductExpand.invoke(product.id) }
        composer.updateRememberedValue(onToggle)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(1475918310)
      val pauseChanged = composer.changed(onPauseProduct) or composer.changedInstance(product)
      var onPause = composer.rememberedValue()
      if (pauseChanged || onPause === Composer.Empty) {
        onPause = { onPauseProduct.invoke(product) }
        composer.updateRememberedValue(onPause)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(1475920362)
      val resumeChanged = composer.changed(onResumeProduct) or composer.changedInstance(product)
      var onResume = composer.rememberedValue()
      if (resumeChanged || onResume === Composer.Empty) {
        onResume = { onResumeProduct.invoke(product) }
        composer.updateRememberedValue(onResume)
      }
      composer.endReplaceGroup()
      // The three callbacks come back from the slot table as Any? and are cast before being passed
      // on.
      ProductRow(product, isExpanded, isPausing, onToggle as () -> Unit, onPause as () -> Unit, onResume as () -> Unit, modifier, composer, 1572864, 0)
      // Ends the outer group started before the modifier and must stay paired with it.
      composer.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    }
  }
}
