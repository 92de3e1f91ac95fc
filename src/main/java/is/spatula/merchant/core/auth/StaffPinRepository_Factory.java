/*
 * Supplies StaffPinRepository objects, which take no dependencies, through one shared factory
 * object, while each get() still constructs a new repository.
 */
package is.spatula.merchant.core.auth;

import dagger.internal.Factory;

public final class StaffPinRepository_Factory implements Factory<StaffPinRepository> {
  @Override
  public StaffPinRepository get() {
    return newInstance();
  }

  public static StaffPinRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StaffPinRepository newInstance() {
    return new StaffPinRepository();
  }

  /**
   * The JVM initializes this nested class only when create() first reads INSTANCE, so the shared
   * factory is made once and only on demand.
   */
  private static final class InstanceHolder {
    static final StaffPinRepository_Factory INSTANCE = new StaffPinRepository_Factory();
  }
}
