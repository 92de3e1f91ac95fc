/*
 * Hands out one shared factory that builds a new DriverTrackingHolder on each get(), since the
 * holder's constructor takes no arguments.
 */
package is.spatula.merchant.core.drivers;

import dagger.internal.Factory;

public final class DriverTrackingHolder_Factory implements Factory<DriverTrackingHolder> {
  @Override
  public DriverTrackingHolder get() {
    return newInstance();
  }

  public static DriverTrackingHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DriverTrackingHolder newInstance() {
    return new DriverTrackingHolder();
  }

  /**
   * INSTANCE is created when create() first touches this class, and every later call to create()
   * returns that same object.
   */
  private static final class InstanceHolder {
    static final DriverTrackingHolder_Factory INSTANCE = new DriverTrackingHolder_Factory();
  }
}
