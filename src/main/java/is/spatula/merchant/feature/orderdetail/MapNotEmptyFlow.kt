package `is`.spatula.merchant.feature.orderdetail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted map to whether it is non-empty. */
class MapNotEmptyFlow(private val thisUnsafeTransform: Flow<Map<*,*>>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each upstream map reaches the downstream collector as one Boolean, in the same order.
    thisUnsafeTransform.collect(MapNotEmptyCollector<Any?>(collector))
  }
}
