package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Immediate-mode composable — was a lambda inside `DetailScroll`'s receipt list. */
class DetailScrollNoteItem(
    private val note: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The note is passed through as given; no empty or blank check happens here.
        NoteCallout(note = note)
    }
}
