/*
 * Adapts a Boolean collector to accept maps, emitting true for each non-empty map.
 */
package `is`.spatula.merchant.feature.orderdetail

import kotlinx.coroutines.flow.FlowCollector

class MapNotEmptyCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Map<*,*>> {
  override suspend fun emit(value: Map<*,*>) {
    collector.emit(value.isNotEmpty())
  }
}
