/*
 * Turns a per-product span function into the index-based form the grid calls.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import `is`.spatula.merchant.core.network.models.MenuProductDto

class MenuGridItemSpan(val span: (LazyGridItemSpanScope, MenuProductDto) -> GridItemSpan, val items: List<MenuProductDto>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(
    scope: LazyGridItemSpanScope,
    index: Int
  ): GridItemSpan {
    // The span scope is passed through unchanged, and only the index is resolved into a product.
    // An out-of-range index throws.
    return span(scope, items[index])
  }
}
