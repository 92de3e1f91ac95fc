/*
 * Lets setFilter be passed as a callback; a null status is forwarded unchanged.
 */
package `is`.spatula.merchant.feature.map

// Bound reference to MapViewModel.setFilter.
internal class MapViewModelSetFilter(
  private val receiver: MapViewModel,
) : Function1<String?, Unit> {
  override operator fun invoke(status: String?) {
    receiver.setFilter(status)
  }
}
