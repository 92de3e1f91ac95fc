/*
 * Supplies HostSelectionInterceptor by calling
 * NetworkModule.INSTANCE.provideHostSelectionInterceptor with an ApiHostProvider, which a provider
 * resolves on each get(). The module method's result is null-checked before it is returned.
 * HostSelectionInterceptor_Factory builds the same type through the constructor instead.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class NetworkModule_ProvideHostSelectionInterceptorFactory implements Factory<HostSelectionInterceptor> {
  private final Provider<ApiHostProvider> apiHostProvider;

  public NetworkModule_ProvideHostSelectionInterceptorFactory(
      Provider<ApiHostProvider> apiHostProvider) {
    this.apiHostProvider = apiHostProvider;
  }

  @Override
  public HostSelectionInterceptor get() {
    // Each call resolves the host provider again and delegates to the static helper, so the module
    // method runs once per get().
    return provideHostSelectionInterceptor(apiHostProvider.get());
  }

  public static NetworkModule_ProvideHostSelectionInterceptorFactory create(
      javax.inject.Provider<ApiHostProvider> apiHostProvider) {
    return new NetworkModule_ProvideHostSelectionInterceptorFactory(Providers.asDaggerProvider(apiHostProvider));
  }

  public static NetworkModule_ProvideHostSelectionInterceptorFactory create(
      Provider<ApiHostProvider> apiHostProvider) {
    return new NetworkModule_ProvideHostSelectionInterceptorFactory(apiHostProvider);
  }

  public static HostSelectionInterceptor provideHostSelectionInterceptor(
      ApiHostProvider apiHostProvider) {
    // A null return from the module method makes checkNotNullFromProvides throw a
    // NullPointerException instead of handing null to the caller.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideHostSelectionInterceptor(apiHostProvider));
  }
}
