/*
 * Creates BookingsViewModel objects for injection from the Application and an ApiService. The
 * constructor stores two providers, get resolves them, and newInstance does the actual
 * construction, so injected and hand-built view models go through the same code path.
 */
package is.spatula.merchant.feature.bookings;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class BookingsViewModel_Factory implements Factory<BookingsViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  public BookingsViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public BookingsViewModel get() {
    // Each call builds a new view model and pulls the Application and ApiService from their
    // providers at that moment.
    return newInstance(appProvider.get(), apiProvider.get());
  }

  public static BookingsViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider) {
    // Each javax.inject provider is adapted separately before the factory is built.
    return new BookingsViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider));
  }

  public static BookingsViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider) {
    return new BookingsViewModel_Factory(appProvider, apiProvider);
  }

  /**
   * The argument order matches the constructor: Application first, then ApiService.
   */
  public static BookingsViewModel newInstance(Application app, ApiService api) {
    return new BookingsViewModel(app, api);
  }
}
