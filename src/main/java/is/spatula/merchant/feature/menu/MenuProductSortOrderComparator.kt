/*
 * Orders product DTOs by their sortOrder field, and treats equal values as a tie.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

// Products sorted by sortOrder, ascending.
internal class MenuProductSortOrderComparator : Comparator<MenuProductDto> {
    /**
     * Equal sortOrder values give 0, so a stable sort keeps their input order.
     */
    override fun compare(a: MenuProductDto, b: MenuProductDto): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
