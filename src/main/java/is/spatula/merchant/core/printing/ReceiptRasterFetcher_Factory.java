/*
 * Supplies ReceiptRasterFetcher objects for injection. get pulls an ApiService from the stored
 * provider and hands it to newInstance, which is the plain constructor call.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class ReceiptRasterFetcher_Factory implements Factory<ReceiptRasterFetcher> {
  private final Provider<ApiService> apiProvider;

  public ReceiptRasterFetcher_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReceiptRasterFetcher get() {
    // The ApiService is requested only here, not in the constructor, so building the factory does
    // not resolve its dependency.
    return newInstance(apiProvider.get());
  }

  public static ReceiptRasterFetcher_Factory create(javax.inject.Provider<ApiService> apiProvider) {
    return new ReceiptRasterFetcher_Factory(Providers.asDaggerProvider(apiProvider));
  }

  /**
   * Stores a Dagger provider as it is given; the javax.inject overload above converts to this type
   * first.
   */
  public static ReceiptRasterFetcher_Factory create(Provider<ApiService> apiProvider) {
    return new ReceiptRasterFetcher_Factory(apiProvider);
  }

  public static ReceiptRasterFetcher newInstance(ApiService api) {
    return new ReceiptRasterFetcher(api);
  }
}
