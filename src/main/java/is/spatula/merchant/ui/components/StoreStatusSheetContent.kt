/*
 * Shows a store status sheet whose current step lives in a MutableState of StoreStatusStep passed
 * in by the caller, so the step can change from here and from outside. Reading that state inside
 * invoke makes the sheet recompose whenever the step changes. On the CHOOSE step, the pause and
 * close actions only switch the step. The open and test-order actions run their callback and then
 * dismiss the sheet. The PAUSE and CLOSE steps render composables supplied by the caller.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Spacing

// Sheet body: a header whose back action returns to CHOOSE (or dismisses there), then the current step's content.
internal class StoreStatusSheetContent(private val state: MutableState<StoreStatusStep>, private val onDismiss: () -> Unit, private val isAcceptingOrders: Boolean, private val isPaused: Boolean, private val outsideHours: Boolean, private val isUpdating: Boolean, private val onOpen: () -> Unit, private val onTestOrder: (() -> Unit)?, private val pauseStep: @Composable () -> Unit, private val closeStep: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        Column {
            // Delegating to the shared state means assigning step in any lambda below writes back
            // to the caller's state object.
            var step by state
            val title = when (step) {
                StoreStatusStep.CHOOSE -> stringResource(R.string.store_status_sheet_title)
                StoreStatusStep.PAUSE -> stringResource(R.string.pause_modal_title)
                StoreStatusStep.CLOSE -> stringResource(R.string.close_store_dialog_title)
            }
            // The back arrow appears only on PAUSE and CLOSE; on CHOOSE the same header click
            // dismisses the sheet instead.
            val isSubStep = step != StoreStatusStep.CHOOSE
            SheetHeader(
                title = title,
                showBack = isSubStep,
                onClick = {
                    if (step == StoreStatusStep.CHOOSE) onDismiss() else step = StoreStatusStep.CHOOSE
                },
            )
            // A weight with fill set to false limits the body to the height left below the header
            // without forcing it to fill that space.
            Column(
                Modifier.weight(1f, fill = false).padding(horizontal = Spacing.xl, vertical = Spacing.lg),
            ) {
                when (step) {
                                StoreStatusStep.CHOOSE -> {
                                    // If onTestOrder is null, ChooseStep receives null; otherwise
                                    // the callback is wrapped so that it also dismisses the sheet.
                                    ChooseStep(
                                        isAcceptingOrders = isAcceptingOrders,
                                        isPaused = isPaused,
                                        outsideHours = outsideHours,
                                        isUpdating = isUpdating,
                                        onOpen = {
                                            onOpen()
                                            onDismiss()
                                        },
                                        onPause = { step = StoreStatusStep.PAUSE },
                                        onClose = { step = StoreStatusStep.CLOSE },
                                        onTestOrder = onTestOrder?.let { test ->
                                            {
                                                test()
                                                onDismiss()
                                            }
                                        },
                                    )
                                }
                                // These step composables get no back handling from this class; the
                                // header click is what leaves them.
                                StoreStatusStep.PAUSE -> pauseStep()
                                StoreStatusStep.CLOSE -> closeStep()
                            }
            }
        }
    }
}
