/*
 * Renders the header row for products that have no category. It uses a localized title and the
 * fixed id "uncategorised" in place of a category id. The caller supplies the product list, the
 * expansion set and the paused count, and toggling sends that fixed id to the shared toggle
 * handler.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

internal class UncategorisedItemContent(
    private val uncategorised: List<MenuProductDto>,
    private val expandedCategories: Set<String>,
    private val pausedInCat: Int,
    private val canPauseSize: Boolean,
    private val onToggleCategory: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        CategoryHeader(
            categoryName = stringResource(R.string.menu_uncategorised),
            productCount = uncategorised.size,
            pausedCount = pausedInCat,
            isExpanded = "uncategorised" in expandedCategories,
            canPause = canPauseSize,
            onToggle = { onToggleCategory("uncategorised") },
            onPauseSize = { },
            modifier = Modifier.padding(horizontal = Spacing.sm),
        )
    }
}
