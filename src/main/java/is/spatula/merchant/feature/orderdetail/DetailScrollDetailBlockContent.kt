package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.components.PaymentState

/**
 * Immediate-mode composable — was an extension lambda in OrderDetailScreen's
 * `DetailScroll`. Renders [DetailScrollReceiptContent] with [LocalDetailFlat]
 * set to true; [scope] is the [DetailBlock]'s [ColumnScope] receiver.
 */
internal class DetailScrollDetailBlockContent(
    private val order: OrderDto,
    private val isLoadingItems: Boolean,
    private val payment: PaymentState,
    private val showCancellation: Boolean,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Any composable called below that reads LocalDetailFlat sees true. Outside this block it
        // keeps whatever value the enclosing composition provides.
        CompositionLocalProvider(LocalDetailFlat provides true) {
            // The content object is built and then invoked at once with the trailing call.
            DetailScrollReceiptContent(
                order = order,
                isLoadingItems = isLoadingItems,
                payment = payment,
                showCancellation = showCancellation,
            )()
        }
    }
}
