/*
 * Builds MapViewModel instances for Dagger. The three providers are stored when the factory is
 * constructed. Each get() call then pulls one Application, one ApiService and one PollScheduler
 * from them and hands the three to the MapViewModel constructor through newInstance. The two
 * create overloads differ only in whether the providers still need adapting to Dagger's own
 * Provider type.
 */
package is.spatula.merchant.feature.map;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.network.PollScheduler;

public final class MapViewModel_Factory implements Factory<MapViewModel> {
  /**
   * Providers are held instead of values, so each get() fetches its dependencies at that moment
   * rather than when the factory is built.
   */
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<PollScheduler> pollSchedulerProvider;

  public MapViewModel_Factory(Provider<Application> appProvider, Provider<ApiService> apiProvider,
      Provider<PollScheduler> pollSchedulerProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.pollSchedulerProvider = pollSchedulerProvider;
  }

  @Override
  public MapViewModel get() {
    // Java evaluates arguments left to right, so the application provider is queried first and the
    // poll scheduler provider last.
    return newInstance(appProvider.get(), apiProvider.get(), pollSchedulerProvider.get());
  }

  public static MapViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<PollScheduler> pollSchedulerProvider) {
    return new MapViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(pollSchedulerProvider));
  }

  public static MapViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<PollScheduler> pollSchedulerProvider) {
    return new MapViewModel_Factory(appProvider, apiProvider, pollSchedulerProvider);
  }

  public static MapViewModel newInstance(Application app, ApiService apiService,
      PollScheduler pollScheduler) {
    return new MapViewModel(app, apiService, pollScheduler);
  }
}
