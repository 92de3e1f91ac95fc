/*
 * Exposes KeyModule's boolean as a Factory: every get returns true through provide, and one shared
 * factory comes from the holder.
 */
package is.spatula.merchant.feature.bookings;

import dagger.internal.Factory;

public final class BookingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive returned by provide is boxed to Boolean here.
    return provide();
  }

  public static BookingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BookingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BookingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BookingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
