/*
 * Builds ShipdayHeaderInterceptor objects by calling the constructor with a
 * ShipdayStoreStateHolder, which a provider resolves on each get(). Unlike
 * NetworkModule_ProvideShipdayHeaderInterceptorFactory, it does not go through the module and
 * applies no null check to the result.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.shipday.ShipdayStoreStateHolder;

public final class ShipdayHeaderInterceptor_Factory implements Factory<ShipdayHeaderInterceptor> {
  private final Provider<ShipdayStoreStateHolder> holderProvider;

  public ShipdayHeaderInterceptor_Factory(Provider<ShipdayStoreStateHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public ShipdayHeaderInterceptor get() {
    // A new interceptor is made per call and receives whatever holder the provider returns at that
    // point.
    return newInstance(holderProvider.get());
  }

  public static ShipdayHeaderInterceptor_Factory create(
      javax.inject.Provider<ShipdayStoreStateHolder> holderProvider) {
    // The javax.inject provider is wrapped by asDaggerProvider, so the field always holds a Dagger
    // Provider.
    return new ShipdayHeaderInterceptor_Factory(Providers.asDaggerProvider(holderProvider));
  }

  public static ShipdayHeaderInterceptor_Factory create(
      Provider<ShipdayStoreStateHolder> holderProvider) {
    return new ShipdayHeaderInterceptor_Factory(holderProvider);
  }

  public static ShipdayHeaderInterceptor newInstance(ShipdayStoreStateHolder holder) {
    return new ShipdayHeaderInterceptor(holder);
  }
}
