/*
 * Renders the booking at a lazy-list index as a BookingCard, selected when its id equals
 * selectedId.
 */
package `is`.spatula.merchant.feature.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import `is`.spatula.merchant.core.network.models.BookingDto

internal class ScheduleListItemContent(
    private val items: List<BookingDto>,
    private val selectedId: String?,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val b = items[index]
        BookingCard(
            booking = b,
            selected = b.id == selectedId,
            onClick = { onSelect(b.id) },
        )
    }
}
