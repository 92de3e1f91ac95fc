package is.spatula.merchant.feature.bookings;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class BookingsViewModel_Factory implements Factory<BookingsViewModel> {
  private final Provider<ApiService> apiProvider;

  public BookingsViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BookingsViewModel get() {
    // Each call builds a new view model and pulls the ApiService from its provider at that moment.
    return newInstance(apiProvider.get());
  }

  /**
   * Wraps the javax.inject provider so both create overloads yield the same factory.
   */
  public static BookingsViewModel_Factory create(javax.inject.Provider<ApiService> apiProvider) {
    return new BookingsViewModel_Factory(Providers.asDaggerProvider(apiProvider));
  }

  public static BookingsViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new BookingsViewModel_Factory(apiProvider);
  }

  public static BookingsViewModel newInstance(ApiService api) {
    return new BookingsViewModel(api);
  }
}
