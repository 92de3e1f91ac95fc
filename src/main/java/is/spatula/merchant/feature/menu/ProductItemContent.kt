/*
 * Draws one product row per lazy-list index, with a class standing in for the item lambda. Each
 * call reads the product at the index from the captured list and compares its id with the stored
 * expanded and pausing ids to set the row's flags. It binds the product, or its id, into
 * remembered callbacks before handing everything to ProductRow.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

/**
 * Class-based composable lambda for LazyListScope.items itemContent.
 */
class ProductItemContent(
    private val items: List<MenuProductDto>,
    private val expandedProductId: String?,
    private val pausingProductId: String?,
    private val onToggleProductExpand: (String) -> Unit,
    private val onPauseProduct: (MenuProductDto) -> Unit,
    private val onResumeProduct: (String) -> Unit
) : @Composable (LazyItemScope.(Int) -> Unit) {
    /**
     * The receiver of the function type arrives as the scope parameter, which this body doesn't
     * use.
     */
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val product = items[index]
        // Every row gets the same horizontal list padding.
        val rowModifier = Modifier.padding(horizontal = Spacing.listHorizontal)
        
        // Equality with a stored id picks the flags, so a single stored id can flag only rows
        // whose product has that id. The remember keys rebuild a wrapper only when its callback or
        // product changes.
        ProductRow(
            product = product,
            isExpanded = expandedProductId == product.id,
            isPausing = pausingProductId == product.id,
            onToggleExpand = remember(onToggleProductExpand, product) { { onToggleProductExpand(product.id) } },
            onPause = remember(onPauseProduct, product) { { onPauseProduct(product) } },
            onResume = remember(onResumeProduct, product) { { onResumeProduct(product.id) } },
            modifier = rowModifier,
        )
    }
}
