/*
 * Creates ShipdayStoreStateHolder objects with no dependencies; get and newInstance both build a
 * new one per call.
 */
package is.spatula.merchant.core.shipday;

import dagger.internal.Factory;

public final class ShipdayStoreStateHolder_Factory implements Factory<ShipdayStoreStateHolder> {
  @Override
  public ShipdayStoreStateHolder get() {
    return newInstance();
  }

  public static ShipdayStoreStateHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShipdayStoreStateHolder newInstance() {
    return new ShipdayStoreStateHolder();
  }

  /**
   * Java initialises this class on the first use of INSTANCE, so the single factory is built
   * lazily and only once, even under concurrent create calls.
   */
  private static final class InstanceHolder {
    static final ShipdayStoreStateHolder_Factory INSTANCE = new ShipdayStoreStateHolder_Factory();
  }
}
