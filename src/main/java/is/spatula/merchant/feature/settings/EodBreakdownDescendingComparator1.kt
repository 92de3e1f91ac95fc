/*
 * Orders breakdown map entries by their total, largest first, because b is compared before a;
 * equal totals compare as zero.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.EodBreakdownEntry

internal class EodBreakdownDescendingComparator<T> : Comparator<Map.Entry<T, EodBreakdownEntry>> {
    override fun compare(a: Map.Entry<T, EodBreakdownEntry>, b: Map.Entry<T, EodBreakdownEntry>) =
        compareValues(b.value.total, a.value.total)
}
