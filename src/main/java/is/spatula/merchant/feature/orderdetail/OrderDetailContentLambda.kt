/*
 * Wraps a single call to orderDetailContentLambda as a function object taking a Composer and an
 * Int. The constructor keeps every argument of that call: the order, delivery and Shipday state,
 * UI flags, callbacks and the integer masks. Every invoke replays them unchanged, so the object
 * carries no other state. Changing the content function's parameter list means editing the
 * constructor, the fields and the argument list in invoke together.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder
import java.io.File

/**
 * Holds the captured arguments and change flags needed to run the order detail content again on recomposition.
 */
class OrderDetailContentLambda(
    val dto: OrderDto,
    val isMerchantDelivery: State<Boolean>,
    val shipdayStatus: ShipdayStoreStateHolder.State,
    val trackingSnapshot: DriverTrackingHolder.State,
    val activeLocation: OrderDetailViewModel.DriverLocation?,
    val onCallDriver: () -> Unit,
    val onViewAssignedDriver: () -> Unit,
    val isOverflowMenuVisible: Boolean,
    val screenshotFiles: List<File>,
    val isFullscreenImagesVisible: Boolean,
    val isArchived: Boolean,
    val isUpdateInProgress: Boolean,
    val updatingId: String,
    val isShipdayCanceling: Boolean,
    val isShowingActionsBody: Boolean,
    val showActionsTitle: Boolean,
    val shipdayEventsStatus: String,
    val onScrollShipdayEvents: () -> Unit,
    val onShowShipdayEventsInvoice: () -> Unit,
    val onOpenShipdayEvents: () -> Unit,
    val shipdayInvoiceText: String,
    val isShipdayInvoiceOpen: Boolean,
    val onOpenFullInvoice: () -> Unit,
    val onToggleCategory: () -> Unit,
    val onToggleOverflowMenu: (Boolean) -> Unit,
    val onOpenFullscreenImages: () -> Unit,
    val onFullscreenImageChanged: (Int) -> Unit,
    val isArchiveRequested: Boolean,
    val onRetryFee: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val default: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are passed by position in constructor order, with the received Composer and Int
     * appended after default. Many neighbouring fields share a type, such as the Boolean flags and
     * the () -> Unit callbacks, so swapping two of them still compiles but silently swaps their
     * meaning. The masks changed, changed1, changed2 and default are never altered here, so each
     * invocation sees the values captured at construction.
     */
    override operator fun invoke(
        p1: Composer,
        p2: Int,
    ) = orderDetailContentLambda(
        dto,
        isMerchantDelivery,
        shipdayStatus,
        trackingSnapshot,
        activeLocation,
        onCallDriver,
        onViewAssignedDriver,
        isOverflowMenuVisible,
        screenshotFiles,
        isFullscreenImagesVisible,
        isArchived,
        isUpdateInProgress,
        updatingId,
        isShipdayCanceling,
        isShowingActionsBody,
        showActionsTitle,
        shipdayEventsStatus,
        onScrollShipdayEvents,
        onShowShipdayEventsInvoice,
        onOpenShipdayEvents,
        shipdayInvoiceText,
        isShipdayInvoiceOpen,
        onOpenFullInvoice,
        onToggleCategory,
        onToggleOverflowMenu,
        onOpenFullscreenImages,
        onFullscreenImageChanged,
        isArchiveRequested,
        onRetryFee,
        changed,
        changed1,
        changed2,
        default,
        p1,
        p2,
    )
}
