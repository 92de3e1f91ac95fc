/*
 * Creates DirectionsRepository objects, which need no dependencies, and shares one stateless
 * factory through a holder class.
 */
package is.spatula.merchant.core.routing;

import dagger.internal.Factory;

public final class DirectionsRepository_Factory implements Factory<DirectionsRepository> {
  @Override
  public DirectionsRepository get() {
    return newInstance();
  }

  public static DirectionsRepository_Factory create() {
    // The holder class is initialised on first access, so every create call returns the same
    // factory.
    return InstanceHolder.INSTANCE;
  }

  public static DirectionsRepository newInstance() {
    return new DirectionsRepository();
  }

  private static final class InstanceHolder {
    static final DirectionsRepository_Factory INSTANCE = new DirectionsRepository_Factory();
  }
}
