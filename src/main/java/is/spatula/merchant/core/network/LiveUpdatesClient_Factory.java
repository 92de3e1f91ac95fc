/*
 * Builds LiveUpdatesClient objects from an OkHttpClient, an ApiHostProvider and a
 * DeviceAuthRepository. The fields hold only providers, so none of the three is resolved until
 * get(). get() fetches them left to right and passes them in constructor order. The create
 * overloads differ only in whether the providers still need wrapping.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;

import okhttp3.OkHttpClient;

public final class LiveUpdatesClient_Factory implements Factory<LiveUpdatesClient> {
  private final Provider<OkHttpClient> clientProvider;

  /**
   * Despite its name, this field is a provider that yields an ApiHostProvider, and get() unwraps
   * it before the client is built.
   */
  private final Provider<ApiHostProvider> apiHostProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  public LiveUpdatesClient_Factory(Provider<OkHttpClient> clientProvider,
      Provider<ApiHostProvider> apiHostProvider,
      Provider<DeviceAuthRepository> deviceAuthProvider) {
    this.clientProvider = clientProvider;
    this.apiHostProvider = apiHostProvider;
    this.deviceAuthProvider = deviceAuthProvider;
  }

  @Override
  public LiveUpdatesClient get() {
    // The HTTP client is resolved first, then the host provider, then the repository, and an
    // exception from an earlier provider stops the later ones from being called.
    return newInstance(clientProvider.get(), apiHostProvider.get(), deviceAuthProvider.get());
  }

  public static LiveUpdatesClient_Factory create(
      javax.inject.Provider<OkHttpClient> clientProvider,
      javax.inject.Provider<ApiHostProvider> apiHostProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider) {
    // All three javax.inject providers are wrapped on their own, so the stored fields share one
    // Dagger Provider type.
    return new LiveUpdatesClient_Factory(Providers.asDaggerProvider(clientProvider), Providers.asDaggerProvider(apiHostProvider), Providers.asDaggerProvider(deviceAuthProvider));
  }

  public static LiveUpdatesClient_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<ApiHostProvider> apiHostProvider,
      Provider<DeviceAuthRepository> deviceAuthProvider) {
    return new LiveUpdatesClient_Factory(clientProvider, apiHostProvider, deviceAuthProvider);
  }

  public static LiveUpdatesClient newInstance(OkHttpClient httpClient, ApiHostProvider apiHost,
      DeviceAuthRepository deviceAuth) {
    // Argument order must match the LiveUpdatesClient constructor, with the HTTP client, host
    // provider and auth repository in that order.
    return new LiveUpdatesClient(httpClient, apiHost, deviceAuth);
  }
}
