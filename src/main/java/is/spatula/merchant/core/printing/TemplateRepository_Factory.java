/*
 * Creates TemplateRepository objects for injection from an ApiService and a LiveUpdatesClient,
 * each held as a provider. get resolves both providers on every call and hands them to
 * newInstance, so each call builds a new repository. If one shared instance is wanted, it must be
 * arranged outside this factory.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.network.LiveUpdatesClient;

public final class TemplateRepository_Factory implements Factory<TemplateRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<LiveUpdatesClient> liveUpdatesProvider;

  public TemplateRepository_Factory(Provider<ApiService> apiProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider) {
    this.apiProvider = apiProvider;
    this.liveUpdatesProvider = liveUpdatesProvider;
  }

  @Override
  public TemplateRepository get() {
    // The providers are resolved in declaration order, ApiService first, and the results pass
    // straight through newInstance to the constructor.
    return newInstance(apiProvider.get(), liveUpdatesProvider.get());
  }

  public static TemplateRepository_Factory create(javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<LiveUpdatesClient> liveUpdatesProvider) {
    return new TemplateRepository_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(liveUpdatesProvider));
  }

  public static TemplateRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider) {
    // Stores the given Dagger providers unchanged.
    return new TemplateRepository_Factory(apiProvider, liveUpdatesProvider);
  }

  public static TemplateRepository newInstance(ApiService api, LiveUpdatesClient liveUpdates) {
    return new TemplateRepository(api, liveUpdates);
  }
}
