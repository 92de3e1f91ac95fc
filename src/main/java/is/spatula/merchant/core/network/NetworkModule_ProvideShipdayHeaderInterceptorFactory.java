/*
 * Supplies ShipdayHeaderInterceptor by passing a ShipdayStoreStateHolder to
 * NetworkModule.INSTANCE.provideShipdayHeaderInterceptor, with the holder taken from a provider
 * only when get() is called. The module's result is null-checked before it is returned.
 * ShipdayHeaderInterceptor_Factory can produce the same type through the constructor directly.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.shipday.ShipdayStoreStateHolder;

public final class NetworkModule_ProvideShipdayHeaderInterceptorFactory implements Factory<ShipdayHeaderInterceptor> {
  private final Provider<ShipdayStoreStateHolder> holderProvider;

  public NetworkModule_ProvideShipdayHeaderInterceptorFactory(
      Provider<ShipdayStoreStateHolder> holderProvider) {
    this.holderProvider = holderProvider;
  }

  @Override
  public ShipdayHeaderInterceptor get() {
    // The holder is read from its provider on every call, so each get() runs the module method
    // again with the holder the provider currently returns.
    return provideShipdayHeaderInterceptor(holderProvider.get());
  }

  public static NetworkModule_ProvideShipdayHeaderInterceptorFactory create(
      javax.inject.Provider<ShipdayStoreStateHolder> holderProvider) {
    return new NetworkModule_ProvideShipdayHeaderInterceptorFactory(Providers.asDaggerProvider(holderProvider));
  }

  public static NetworkModule_ProvideShipdayHeaderInterceptorFactory create(
      Provider<ShipdayStoreStateHolder> holderProvider) {
    return new NetworkModule_ProvideShipdayHeaderInterceptorFactory(holderProvider);
  }

  public static ShipdayHeaderInterceptor provideShipdayHeaderInterceptor(
      ShipdayStoreStateHolder holder) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null,
    // and otherwise returns its result as is.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideShipdayHeaderInterceptor(holder));
  }
}
