/*
 * Reduces each orders UI state to the median preparation minutes of today's delivered or
 * pickup-completed orders and emits it downstream. Orders missing either timestamp, created on
 * another local day, or outside 1 to 240 minutes are skipped.
 */
package `is`.spatula.merchant.feature.orders

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.FlowCollector

internal class MedianPrepCollector<T>(
  private val collector: FlowCollector<Int?>,
  private val model: OrdersViewModel,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val state = value as OrdersViewModel.UiState
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val samples =
      state.orders.asSequence()
        .filter {
          it.status == "delivered" ||
            it.status == "completed_pickup"
        }
        .mapNotNull { order ->
          val started =
            order.preparationStartedAt
              ?: return@mapNotNull null
          val completed =
            order.preparationCompletedAt
              ?: return@mapNotNull null
          val createdDay =
            order.createdAt
              .atZone(zone)
              .toLocalDate()
          if (createdDay != today) return@mapNotNull null
          // toMinutes truncates, so a 59-second preparation becomes 0 and the range filter then
          // drops it.
          Duration.between(started, completed)
            .toMinutes()
        }
        .filter { it in 1L..240L }
        .sorted()
        .toList()
    // Fewer than three samples give no meaningful median.
    val result = if (samples.size < 3) null else samples[samples.size / 2].toInt()
    // With an even count the upper middle is taken: samples [5, 8, 12, 20] give index 2, which is
    // 12.
    collector.emit(result)
  }
}
