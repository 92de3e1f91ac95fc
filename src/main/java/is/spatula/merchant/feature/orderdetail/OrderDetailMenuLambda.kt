/*
 * Stores one set of arguments for orderDetailMenuLambda and forwards them when invoked. These
 * cover the order, the FSM state, the dialog and printing flags, and the dismiss and confirm
 * callbacks. It keeps no state beyond these fields.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Holds the captured arguments and change flags needed to run the order detail menu again on recomposition.
 */
class OrderDetailMenuLambda(
    val dto: OrderDto,
    val fsm: State<OrderFsmEvent?>,
    val isInvoiceScanning: Boolean,
    val isOverflowMenuVisible: Boolean,
    val showMergeDialog: Boolean,
    val isInPos: Boolean,
    val onDismissMergeDialog: () -> Unit,
    val onMerge: () -> Unit,
    val onDismissInPosDialog: () -> Unit,
    val onConfirmCreatePosOrder: () -> Unit,
    val isPrinting: Boolean,
    val onDismissOverflowMenu: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards by position, with Composer and Int last. Adjacent callbacks such as
     * onDismissMergeDialog and onMerge share a type, so their order must match the callee's
     * exactly.
     */
    override operator fun invoke(
        p1: Composer,
        p2: Int,
    ) = orderDetailMenuLambda(
        dto,
        fsm,
        isInvoiceScanning,
        isOverflowMenuVisible,
        showMergeDialog,
        isInPos,
        onDismissMergeDialog,
        onMerge,
        onDismissInPosDialog,
        onConfirmCreatePosOrder,
        isPrinting,
        onDismissOverflowMenu,
        changed,
        changed1,
        p1,
        p2,
    )
}
