/*
 * Builds PairingViewModel instances from four providers: application, API service, device auth and
 * API host. The constructor and both `create` overloads only store the providers, while `get()`
 * queries each provider once and passes the results to `newInstance`.
 */
package is.spatula.merchant.feature.pairing;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.network.ApiHostProvider;
import is.spatula.merchant.core.network.ApiService;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  private final Provider<ApiHostProvider> hostProvider;

  public PairingViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<ApiHostProvider> hostProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.deviceAuthProvider = deviceAuthProvider;
    this.hostProvider = hostProvider;
  }

  /**
   * The providers are asked left to right, once per call, and each call returns a new
   * PairingViewModel. If a provider throws, the providers after it are not called.
   */
  @Override
  public PairingViewModel get() {
    return newInstance(appProvider.get(), apiProvider.get(), deviceAuthProvider.get(), hostProvider.get());
  }

  public static PairingViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<ApiHostProvider> hostProvider) {
    return new PairingViewModel_Factory(appProvider, apiProvider, deviceAuthProvider, hostProvider);
  }

  public static PairingViewModel newInstance(Application app, ApiService api,
      DeviceAuthRepository deviceAuth, ApiHostProvider hostProvider) {
    return new PairingViewModel(app, api, deviceAuth, hostProvider);
  }

  /**
   * Wraps each `javax.inject.Provider` with `asDaggerProvider`, so callers holding either provider
   * type get the same factory behaviour.
   */
  public static PairingViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider,
      javax.inject.Provider<ApiHostProvider> hostProvider) {
    return new PairingViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(deviceAuthProvider), Providers.asDaggerProvider(hostProvider));
  }
}
