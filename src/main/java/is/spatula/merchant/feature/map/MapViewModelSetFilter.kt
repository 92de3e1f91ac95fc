package `is`.spatula.merchant.feature.map

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MapViewModel.setFilter.
internal class MapViewModelSetFilter(
  receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    MapViewModel::class.java,
    "setFilter",
    "setFilter(Ljava/lang/String;)V",
    0,
  ),
  Function1<String?, Unit> {
  /**
   * The receiver must be a MapViewModel, or the cast throws ClassCastException.
   */
  override operator fun invoke(p1: String?) {
    (this.receiver as MapViewModel).setFilter(p1)
  }
}
