package `is`.spatula.merchant.feature.map

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MapViewModel.refresh.
internal class MapViewModelRefresh(
  receiver: Any?,
) : FunctionReferenceImpl(0, receiver, MapViewModel::class.java, "refresh", "refresh()V", 0),
  Function0<Unit> {
  /**
   * The receiver must be a MapViewModel, or the cast throws ClassCastException.
   */
  override operator fun invoke() {
    (this.receiver as MapViewModel).refresh()
  }
}
