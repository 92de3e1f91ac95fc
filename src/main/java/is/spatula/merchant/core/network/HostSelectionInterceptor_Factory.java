/*
 * Builds HostSelectionInterceptor objects that depend on an ApiHostProvider, which is read from a
 * provider each time get() runs. Together with ApiHostProvider_Factory this forms a chain, because
 * the interceptor needs a host provider and the host provider needs the device auth repository.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class HostSelectionInterceptor_Factory implements Factory<HostSelectionInterceptor> {
  private final Provider<ApiHostProvider> hostProvider;

  public HostSelectionInterceptor_Factory(Provider<ApiHostProvider> hostProvider) {
    this.hostProvider = hostProvider;
  }

  @Override
  public HostSelectionInterceptor get() {
    // A new interceptor is made on every call and receives whatever ApiHostProvider the provider
    // supplies.
    return newInstance(hostProvider.get());
  }

  public static HostSelectionInterceptor_Factory create(
      javax.inject.Provider<ApiHostProvider> hostProvider) {
    // asDaggerProvider adapts the javax.inject provider, so this overload ends up in the same
    // constructor as the other.
    return new HostSelectionInterceptor_Factory(Providers.asDaggerProvider(hostProvider));
  }

  public static HostSelectionInterceptor_Factory create(Provider<ApiHostProvider> hostProvider) {
    return new HostSelectionInterceptor_Factory(hostProvider);
  }

  public static HostSelectionInterceptor newInstance(ApiHostProvider hostProvider) {
    return new HostSelectionInterceptor(hostProvider);
  }
}
