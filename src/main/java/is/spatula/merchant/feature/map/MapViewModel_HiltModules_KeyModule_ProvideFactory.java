/*
 * Serves the KeyModule map entry for MapViewModel. create() returns one shared instance, and get()
 * boxes the true returned by KeyModule.provide().
 */
package is.spatula.merchant.feature.map;

import dagger.internal.Factory;

public final class MapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the instance until create() first runs, and JVM class
   * initialization makes that one-time setup thread-safe.
   */
  private static final class InstanceHolder {
    static final MapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
