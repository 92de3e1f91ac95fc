package `is`.spatula.merchant.feature.map

import kotlin.Unit

// Bound reference to MapViewModel.refresh.
internal class MapViewModelRefresh(
  private val receiver: MapViewModel,
) : Function0<Unit> {
  override operator fun invoke() {
    receiver.refresh()
  }
}
