/*
 * Creates AppVersionInterceptor objects, which have no constructor arguments, through one shared
 * factory, and get() returns a new interceptor each time.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;

public final class AppVersionInterceptor_Factory implements Factory<AppVersionInterceptor> {
  @Override
  public AppVersionInterceptor get() {
    return newInstance();
  }

  public static AppVersionInterceptor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppVersionInterceptor newInstance() {
    return new AppVersionInterceptor();
  }

  /**
   * INSTANCE is initialized once, when create() first reaches this class, so every caller of
   * create() shares it.
   */
  private static final class InstanceHolder {
    static final AppVersionInterceptor_Factory INSTANCE = new AppVersionInterceptor_Factory();
  }
}
