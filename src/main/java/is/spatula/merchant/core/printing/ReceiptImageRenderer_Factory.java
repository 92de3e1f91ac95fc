/*
 * Supplies ReceiptImageRenderer objects for dependency injection: get asks the stored provider for
 * an ApiService and passes it to newInstance, which calls the constructor.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class ReceiptImageRenderer_Factory implements Factory<ReceiptImageRenderer> {
  private final Provider<ApiService> apiProvider;

  public ReceiptImageRenderer_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReceiptImageRenderer get() {
    // Nothing is cached here, so each call yields a new renderer.
    return newInstance(apiProvider.get());
  }

  /**
   * Wraps a javax.inject provider with Providers.asDaggerProvider so the constructor only ever
   * receives the Dagger provider type.
   */
  public static ReceiptImageRenderer_Factory create(javax.inject.Provider<ApiService> apiProvider) {
    return new ReceiptImageRenderer_Factory(Providers.asDaggerProvider(apiProvider));
  }

  public static ReceiptImageRenderer_Factory create(Provider<ApiService> apiProvider) {
    return new ReceiptImageRenderer_Factory(apiProvider);
  }

  public static ReceiptImageRenderer newInstance(ApiService api) {
    return new ReceiptImageRenderer(api);
  }
}
