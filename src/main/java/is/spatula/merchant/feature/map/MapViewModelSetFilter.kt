package `is`.spatula.merchant.feature.map

import kotlin.Unit

// Bound reference to MapViewModel.setFilter.
internal class MapViewModelSetFilter(
  private val receiver: Any?,
) : Function1<String?, Unit> {
  /**
   * The receiver must be a MapViewModel, or the cast throws ClassCastException.
   */
  override operator fun invoke(status: String?) {
    (this.receiver as MapViewModel).setFilter(status)
  }
}
