/*
 * Supplies AuthInterceptor by delegating to NetworkModule.INSTANCE.provideAuthInterceptor instead
 * of calling the constructor itself, so the module method decides what the graph receives. Both
 * dependencies come from providers at get() time. They then go through the static helper, which
 * rejects a null result. Code that already holds both objects can call provideAuthInterceptor
 * directly and still gets the same null check.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.events.AuthEventBus;

public final class NetworkModule_ProvideAuthInterceptorFactory implements Factory<AuthInterceptor> {
  private final Provider<DeviceAuthRepository> deviceAuthRepositoryProvider;

  private final Provider<AuthEventBus> authEventBusProvider;

  public NetworkModule_ProvideAuthInterceptorFactory(
      Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      Provider<AuthEventBus> authEventBusProvider) {
    this.deviceAuthRepositoryProvider = deviceAuthRepositoryProvider;
    this.authEventBusProvider = authEventBusProvider;
  }

  @Override
  public AuthInterceptor get() {
    // get() routes through the static helper, so graph lookups and direct callers share one
    // null-checked path.
    return provideAuthInterceptor(deviceAuthRepositoryProvider.get(), authEventBusProvider.get());
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      javax.inject.Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      javax.inject.Provider<AuthEventBus> authEventBusProvider) {
    // The wrapped javax.inject providers and the Dagger-provider overload both lead to the same
    // constructor.
    return new NetworkModule_ProvideAuthInterceptorFactory(Providers.asDaggerProvider(deviceAuthRepositoryProvider), Providers.asDaggerProvider(authEventBusProvider));
  }

  public static NetworkModule_ProvideAuthInterceptorFactory create(
      Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      Provider<AuthEventBus> authEventBusProvider) {
    return new NetworkModule_ProvideAuthInterceptorFactory(deviceAuthRepositoryProvider, authEventBusProvider);
  }

  public static AuthInterceptor provideAuthInterceptor(DeviceAuthRepository deviceAuthRepository,
      AuthEventBus authEventBus) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a null interceptor never reaches the graph. Any non-null result is passed through unchanged.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthInterceptor(deviceAuthRepository, authEventBus));
  }
}
