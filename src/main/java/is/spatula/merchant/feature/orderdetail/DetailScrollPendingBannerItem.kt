/*
 * Renders one lazy list item as the courier payment pending banner for the given pending record.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import `is`.spatula.merchant.core.network.models.CourierPaymentPendingDto

/** Immediate-mode composable — was a lambda inside `DetailScroll`'s receipt list. */
class DetailScrollPendingBannerItem(
    private val pending: CourierPaymentPendingDto,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Any non-null failedAt switches the banner to its failed form.
        CourierPaymentPendingBanner(failed = pending.failedAt != null)
    }
}
