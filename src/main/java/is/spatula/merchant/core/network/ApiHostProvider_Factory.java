/*
 * Supplies ApiHostProvider instances that need a DeviceAuthRepository, which is taken from a
 * provider on each get(). The repository has to be available before a host provider can be built.
 * Both create overloads keep the provider and do not resolve it. newInstance calls the constructor
 * directly.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;

public final class ApiHostProvider_Factory implements Factory<ApiHostProvider> {
  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  public ApiHostProvider_Factory(Provider<DeviceAuthRepository> deviceAuthProvider) {
    this.deviceAuthProvider = deviceAuthProvider;
  }

  @Override
  public ApiHostProvider get() {
    // The repository is resolved first and then passed in, so a failure in the repository's
    // provider stops the host provider from being built.
    return newInstance(deviceAuthProvider.get());
  }

  public static ApiHostProvider_Factory create(
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider) {
    return new ApiHostProvider_Factory(Providers.asDaggerProvider(deviceAuthProvider));
  }

  public static ApiHostProvider_Factory create(Provider<DeviceAuthRepository> deviceAuthProvider) {
    return new ApiHostProvider_Factory(deviceAuthProvider);
  }

  public static ApiHostProvider newInstance(DeviceAuthRepository deviceAuth) {
    return new ApiHostProvider(deviceAuth);
  }
}
