/*
 * Captures the order, the merchant-delivery state, the Shipday created and tracked flags, and the
 * Shipday action callbacks. It passes them, together with its single change mask, to
 * orderDetailShipdayLambda each time it is invoked.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Holds the captured arguments and change flags needed to run the order detail Shipday section again on recomposition.
 */
class OrderDetailShipdayLambda(
    val dto: OrderDto,
    val isMerchantDelivery: State<Boolean>,
    val isShipdayCreated: Boolean,
    val isShipdayTracked: Boolean,
    val onCreateShipdayOrder: (Boolean) -> Unit,
    val onViewShipdayOrder: () -> Unit,
    val onTrackShipdayOrder: () -> Unit,
    val onShowMergeDialog: () -> Unit,
    val onMarkNotLinked: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Stored fields go first in declaration order, followed by the received Composer and Int.
     * onCreateShipdayOrder is the only callback here that takes a Boolean.
     */
    override operator fun invoke(
        p1: Composer,
        p2: Int,
    ) = orderDetailShipdayLambda(
        dto,
        isMerchantDelivery,
        isShipdayCreated,
        isShipdayTracked,
        onCreateShipdayOrder,
        onViewShipdayOrder,
        onTrackShipdayOrder,
        onShowMergeDialog,
        onMarkNotLinked,
        changed,
        p1,
        p2,
    )
}
