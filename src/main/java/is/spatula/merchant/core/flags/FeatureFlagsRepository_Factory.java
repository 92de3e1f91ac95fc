/*
 * Supplies FeatureFlagsRepository instances built from an ApiService and an Android Context, which
 * are taken from providers only at get() time. The create overloads differ only in the kind of
 * provider they accept. newInstance lets code that already holds both objects skip the providers.
 */
package is.spatula.merchant.core.flags;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class FeatureFlagsRepository_Factory implements Factory<FeatureFlagsRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<Context> contextProvider;

  public FeatureFlagsRepository_Factory(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FeatureFlagsRepository get() {
    // The api value is read first and the context second, and newInstance passes them in that
    // order to the FeatureFlagsRepository constructor.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static FeatureFlagsRepository_Factory create(
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject provider is wrapped on its own, so both fields hold Dagger providers
    // whichever overload is used.
    return new FeatureFlagsRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static FeatureFlagsRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    return new FeatureFlagsRepository_Factory(apiProvider, contextProvider);
  }

  public static FeatureFlagsRepository newInstance(ApiService api, Context context) {
    return new FeatureFlagsRepository(api, context);
  }
}
