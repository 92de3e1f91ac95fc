/*
 * Sorts menu variant DTOs into ascending sortOrder when passed to sortedWith.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuVariantDto

class ProductRowVariantComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // T is cast, so sorting anything but MenuVariantDto throws ClassCastException.
        val first: MenuVariantDto = a as MenuVariantDto
        val second: MenuVariantDto = b as MenuVariantDto
        return compareValues(first.sortOrder, second.sortOrder)
    }
}
