/*
 * Orders modifier DTOs by their sortOrder field, and treats equal values as a tie.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuModifierDto

// Modifiers sorted by sortOrder, ascending.
internal class MenuModifierSortOrderComparator : Comparator<MenuModifierDto> {
    /**
     * Sort order 5 against 2 gives a positive result, so b comes first.
     */
    override fun compare(a: MenuModifierDto, b: MenuModifierDto): Int =
        a.sortOrder.compareTo(b.sortOrder)
}
