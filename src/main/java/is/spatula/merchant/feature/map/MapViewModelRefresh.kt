/*
 * Lets refresh be passed where a no-argument callback is expected.
 */
package `is`.spatula.merchant.feature.map

// Bound reference to MapViewModel.refresh.
internal class MapViewModelRefresh(
  private val receiver: MapViewModel,
) : Function0<Unit> {
  override operator fun invoke() {
    receiver.refresh()
  }
}
