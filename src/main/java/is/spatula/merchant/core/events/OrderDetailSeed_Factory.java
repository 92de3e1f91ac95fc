/*
 * Provides OrderDetailSeed objects with no dependencies, and create() always returns the same
 * factory object, while each get() makes a new seed.
 */
package is.spatula.merchant.core.events;

import dagger.internal.Factory;

public final class OrderDetailSeed_Factory implements Factory<OrderDetailSeed> {
  @Override
  public OrderDetailSeed get() {
    return newInstance();
  }

  public static OrderDetailSeed_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OrderDetailSeed newInstance() {
    return new OrderDetailSeed();
  }

  /**
   * The factory is created the first time INSTANCE is read, because the JVM initializes this class
   * on first use.
   */
  private static final class InstanceHolder {
    static final OrderDetailSeed_Factory INSTANCE = new OrderDetailSeed_Factory();
  }
}
