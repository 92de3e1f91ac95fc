package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.locale.StoreLocale

/**
 * An add-on's pause tap: passes the modifier on with the duration chosen at the top of the list,
 * and only once that duration gives an end time (a Custom one needs its date and time first).
 */
internal class AddonsPauseModifierHandler(
    private val selection: PauseSelection,
    private val storeLocale: StoreLocale,
    private val onPauseModifier: (modifierId: String, selection: PauseSelection) -> Unit,
) : (String) -> Unit {
    override fun invoke(modifierId: String) {
        if (selection.resolve(storeLocale) != null) onPauseModifier(modifierId, selection)
    }
}
