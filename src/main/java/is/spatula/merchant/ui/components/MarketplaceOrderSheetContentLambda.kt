/*
 * Bundles every argument of marketplaceOrderSheetContent into a Function2 object that takes a
 * nullable Composer and a changed-flags Int. The sheet content can then be stored, passed around
 * and invoked later as a plain two-argument function, and each call forwards the captured values
 * unchanged.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composer
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto

/**
 * All inputs are private vals fixed at construction, so showing a different order or callback
 * needs a new instance.
 */
internal class MarketplaceOrderSheetContentLambda(
    private val order: MarketplaceOrderDto,
    private val scheduledPending: Boolean,
    private val storeName: String,
    private val presetChips: List<Int>,
    private val noteComposerCapacity: Int,
    private val onSelectPrepTime: (OrderBoardViewModel) -> Unit,
    private val onPrepTimeAction: (String, Long) -> Unit,
    private val onCancel: () -> Unit,
    private val onNoteChange: (String) -> Unit,
    private val onNoteAction: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val isReprinting: Boolean,
    private val onReprint: () -> Unit,
    private val statusHeadlineOverride: Int,
    private val noteActionSucceeded: Int,
    private val noteActionReset: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(composer: Composer?, changed: Int) {
    // The argument order must follow the callee's parameter list exactly, because neighbouring
    // parameters share types (four Int, two Boolean), so a swap would still compile.
    marketplaceOrderSheetContent(order, scheduledPending, storeName, presetChips, noteComposerCapacity, onSelectPrepTime, onPrepTimeAction, onCancel, onNoteChange, onNoteAction, onDismiss, isReprinting, onReprint, statusHeadlineOverride, noteActionSucceeded, noteActionReset, composer, changed)
  }
}
