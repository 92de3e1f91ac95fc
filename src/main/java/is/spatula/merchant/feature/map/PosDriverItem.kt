/*
 * Renders the driver found at the given index of items as a compact card inside a lazy list row.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import `is`.spatula.merchant.core.network.models.PosDriverDto

class PosDriverItem(
    private val items: List<PosDriverDto>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        CompactDriverCard(items[index])
    }
}
