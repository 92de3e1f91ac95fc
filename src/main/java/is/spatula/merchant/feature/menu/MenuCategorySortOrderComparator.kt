/*
 * Orders category DTOs by their sortOrder field, and treats equal values as a tie.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuCategoryDto

// Categories sorted by sortOrder, ascending.
internal class MenuCategorySortOrderComparator : Comparator<MenuCategoryDto> {
    /**
     * Sort order 1 against 3 gives a negative result, so a comes first.
     */
    override fun compare(a: MenuCategoryDto, b: MenuCategoryDto): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
