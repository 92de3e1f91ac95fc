/*
 * Supplies ReceiptEscPosFetcher objects to Dagger, each built from the ApiService the provider
 * returns when get() runs. EscPosPrinter_Factory takes one of these fetchers as a dependency.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class ReceiptEscPosFetcher_Factory implements Factory<ReceiptEscPosFetcher> {
  private final Provider<ApiService> apiProvider;

  public ReceiptEscPosFetcher_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReceiptEscPosFetcher get() {
    // No caching: each call asks the provider again and constructs a new fetcher.
    return newInstance(apiProvider.get());
  }

  public static ReceiptEscPosFetcher_Factory create(
      javax.inject.Provider<ApiService> apiProvider) {
    return new ReceiptEscPosFetcher_Factory(Providers.asDaggerProvider(apiProvider));
  }

  public static ReceiptEscPosFetcher_Factory create(Provider<ApiService> apiProvider) {
    return new ReceiptEscPosFetcher_Factory(apiProvider);
  }

  public static ReceiptEscPosFetcher newInstance(ApiService api) {
    return new ReceiptEscPosFetcher(api);
  }
}
