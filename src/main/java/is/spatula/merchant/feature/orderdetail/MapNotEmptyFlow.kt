package `is`.spatula.merchant.feature.orderdetail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted map to whether it is non-empty. */
class MapNotEmptyFlow(private val upstream: Flow<Map<*,*>>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each upstream map reaches the downstream collector as one Boolean, in the same order.
    upstream.collect(MapNotEmptyCollector(collector))
  }
}
