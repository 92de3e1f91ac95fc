/*
 * Renders the collapsible header row for one menu category inside a lazy grid. It derives a label,
 * a product count, the paused count and an expanded flag from the category and its products. Each
 * header action forwards one of three things to its handler: the category id, the whole category
 * DTO, or the product ids.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.MenuCategoryDto
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.ui.theme.Spacing

internal class CategoryItemContent(
    private val category: MenuCategoryDto,
    private val products: List<MenuProductDto>,
    private val expandedCategories: Set<String>,
    private val pausedInCat: Int,
    private val canPauseSize: Boolean,
    private val onToggleCategory: (String) -> Unit,
    private val onPauseSize: (MenuCategoryDto) -> Unit,
    private val onPauseAllInCategory: (String, List<String>) -> Unit,
    private val onResumeAllInCategory: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        CategoryHeader(
            categoryName = category.displayName?.takeIf { it.isNotBlank() } ?: category.name,
            productCount = products.size,
            pausedCount = pausedInCat,
            isExpanded = category.id in expandedCategories,
            canPause = canPauseSize,
            onToggle = { onToggleCategory(category.id) },
            onPauseSize = { onPauseSize(category) },
            onPauseAll = { onPauseAllInCategory(category.displayName?.takeIf { it.isNotBlank() } ?: category.name, products.map { it.id }) },
            onResumeAll = { onResumeAllInCategory(products.map { it.id }) },
            modifier = Modifier.padding(horizontal = Spacing.sm),
        )
    }
}
