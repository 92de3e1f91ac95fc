/*
 * Draws one addon group row of a lazy list, chosen by index, as an AddonGroupCard. The pause
 * callback is wrapped so that it carries the current pause selection and store locale. The card
 * then only needs to supply a modifier id, while the resume callback and the display flags pass
 * through unchanged.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.locale.StoreLocale

internal class AddonsItemContent(
    private val items: List<MenuViewModel.AddonGroup>,
    private val pausingModifierId: String?,
    private val selection: PauseSelection,
    private val storeLocale: StoreLocale,
    private val onPauseModifier: (modifierId: String, selection: PauseSelection) -> Unit,
    private val onResumeModifier: (modifierId: String) -> Unit,
    private val pausedOnly: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must come from a lazy list sized to items, because an index outside the list
        // throws.
        val group = items[index]
        // Keyed on selection, storeLocale and onPauseModifier, so the handler is rebuilt only when
        // one of them changes. Its type is fixed as a function of the modifier id alone.
        val pauseHandler =
            remember<(String) -> Unit>(
                selection,
                storeLocale,
                onPauseModifier,
            ) {
                AddonsPauseModifierHandler(
                    selection = selection,
                    storeLocale = storeLocale,
                    onPauseModifier = onPauseModifier,
                )
            }
        AddonGroupCard(
            group = group,
            pausingModifierId = pausingModifierId,
            onPauseModifier = pauseHandler,
            onResumeModifier = onResumeModifier,
            pausedOnly = pausedOnly,
        )
    }
}
