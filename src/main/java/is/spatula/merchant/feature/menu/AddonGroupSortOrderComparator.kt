package `is`.spatula.merchant.feature.menu

// Addon groups sorted by their group's sortOrder, ascending.
internal class AddonGroupSortOrderComparator : Comparator<MenuViewModel.AddonGroup> {
    /**
     * Uses compareTo, not subtraction, so extreme sortOrder values cannot overflow.
     */
    override fun compare(a: MenuViewModel.AddonGroup, b: MenuViewModel.AddonGroup): Int =
        a.group.sortOrder.compareTo(b.group.sortOrder)
}
