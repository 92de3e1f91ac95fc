/*
 * Draws the header for products that have no category. It uses the fixed key "uncategorised" both
 * to check expansion against the set of expanded category keys and to report a toggle. The product
 * and paused counts come from the captured list and count.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

/** Class-based LazyListScope item for the "Uncategorised" category header. */
private class UncategorisedHeaderItem(
    private val uncategorised: List<MenuProductDto>,
    private val expandedCategories: Set<String>,
    private val pausedInCat: Int,
    private val canPauseSize: Boolean,
    private val onToggleCategory: (String) -> Unit,
) : @Composable (LazyItemScope.() -> Unit) {
    
    /**
     * The scope receiver isn't used.
     */
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Uses the same horizontal padding as the list rows.
        val modifier = Modifier.padding(horizontal = Spacing.listHorizontal)
        
        // allPaused holds when the paused count equals the list size. So 3 paused of 3 gives true,
        // and an empty list with 0 paused also gives true. onPauseAll is a remembered no-op, so
        // pausing all from this header does nothing.
        CategoryHeader(
            name = stringResource(R.string.menu_uncategorised),
            productCount = uncategorised.size,
            pausedCount = pausedInCat,
            isExpanded = "uncategorised" in expandedCategories,
            allPaused = pausedInCat == uncategorised.size,
            onToggle = remember(onToggleCategory) { { onToggleCategory("uncategorised") } },
            onPauseAll = remember { {} },
            modifier = modifier,
        )
    }
}
