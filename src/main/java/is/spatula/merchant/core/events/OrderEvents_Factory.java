/*
 * Builds OrderEvents with its no-argument constructor and reuses one factory object, while get()
 * returns a new OrderEvents each time.
 */
package is.spatula.merchant.core.events;

import dagger.internal.Factory;

public final class OrderEvents_Factory implements Factory<OrderEvents> {
  @Override
  public OrderEvents get() {
    return newInstance();
  }

  public static OrderEvents_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OrderEvents newInstance() {
    return new OrderEvents();
  }

  /**
   * The JVM initializes this class once, on the first create() call, which fixes the single shared
   * factory.
   */
  private static final class InstanceHolder {
    static final OrderEvents_Factory INSTANCE = new OrderEvents_Factory();
  }
}
