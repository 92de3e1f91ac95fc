package `is`.spatula.merchant.feature.map

import kotlin.Unit

// Bound reference to MapViewModel.refresh.
internal class MapViewModelRefresh(
  private val receiver: Any?,
) : Function0<Unit> {
  /**
   * The receiver must be a MapViewModel, or the cast throws ClassCastException.
   */
  override operator fun invoke() {
    (this.receiver as MapViewModel).refresh()
  }
}
