/*
 * Renders one lazy list item by handing the order, the now State, two display flags, the dispatch
 * callbacks and the dispatching flag unchanged to StatusBlock.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Instant

/**
 * Immediate-mode composable — was an `item { ... }` lambda inside `DetailScroll`'s
 * receipt list. [item] is the [LazyItemScope] from Compose's item-composition DSL.
 */
class DetailScrollStatusItem(
    private val order: OrderDto,
    private val now: State<Instant>,
    private val showReadyBy: Boolean,
    private val courierPromoted: Boolean,
    private val onDispatch: () -> Unit,
    private val onMoveCourierDispatch: (Int) -> Unit,
    private val isDispatching: Boolean,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // now is passed as the State object rather than its value, so reading it is left to
        // StatusBlock and this call does not read the clock itself.
        StatusBlock(
            order = order,
            now = now,
            showReadyBy = showReadyBy,
            courierPromoted = courierPromoted,
            onDispatch = onDispatch,
            onMoveCourierDispatch = onMoveCourierDispatch,
            isDispatching = isDispatching,
        )
    }
}
