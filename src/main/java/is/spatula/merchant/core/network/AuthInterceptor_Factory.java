/*
 * Supplies AuthInterceptor objects built from the device auth repository and an auth event bus,
 * and both are resolved from providers only when get() runs.
 * NetworkModule_ProvideAuthInterceptorFactory can also produce the same type, but it goes through
 * the module method instead of calling this constructor.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.events.AuthEventBus;

public final class AuthInterceptor_Factory implements Factory<AuthInterceptor> {
  private final Provider<DeviceAuthRepository> deviceAuthRepositoryProvider;

  private final Provider<AuthEventBus> authEventBusProvider;

  public AuthInterceptor_Factory(Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      Provider<AuthEventBus> authEventBusProvider) {
    this.deviceAuthRepositoryProvider = deviceAuthRepositoryProvider;
    this.authEventBusProvider = authEventBusProvider;
  }

  @Override
  public AuthInterceptor get() {
    // Java evaluates arguments left to right, so the repository provider is asked before the event
    // bus provider, and an exception from the first means the second is never requested.
    return newInstance(deviceAuthRepositoryProvider.get(), authEventBusProvider.get());
  }

  public static AuthInterceptor_Factory create(
      javax.inject.Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      javax.inject.Provider<AuthEventBus> authEventBusProvider) {
    // Each javax.inject provider is wrapped with asDaggerProvider, so the fields are stored as
    // Dagger providers.
    return new AuthInterceptor_Factory(Providers.asDaggerProvider(deviceAuthRepositoryProvider), Providers.asDaggerProvider(authEventBusProvider));
  }

  public static AuthInterceptor_Factory create(
      Provider<DeviceAuthRepository> deviceAuthRepositoryProvider,
      Provider<AuthEventBus> authEventBusProvider) {
    return new AuthInterceptor_Factory(deviceAuthRepositoryProvider, authEventBusProvider);
  }

  public static AuthInterceptor newInstance(DeviceAuthRepository deviceAuthRepository,
      AuthEventBus authEventBus) {
    // The repository comes first and the bus second, matching the constructor's parameter order.
    return new AuthInterceptor(deviceAuthRepository, authEventBus);
  }
}
