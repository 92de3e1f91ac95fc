/*
 * Sorts breakdown entries by total in descending order like the internal comparator, but as a
 * private top-level class it is visible only within this file.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.EodBreakdownEntry

private class EodBreakdownDescendingComparator2<T> : Comparator<Map.Entry<T, EodBreakdownEntry>> {
    override fun compare(a: Map.Entry<T, EodBreakdownEntry>, b: Map.Entry<T, EodBreakdownEntry>) =
        compareValues(b.value.total, a.value.total)
}
