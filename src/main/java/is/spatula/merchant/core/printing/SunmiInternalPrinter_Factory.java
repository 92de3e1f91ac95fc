/*
 * Creates SunmiInternalPrinter objects for injection from two providers, one for an Android
 * Context and one for an ApiService. get reads both providers on each call and passes the values
 * to newInstance in that order, which matches the constructor's parameter order.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class SunmiInternalPrinter_Factory implements Factory<SunmiInternalPrinter> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  public SunmiInternalPrinter_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public SunmiInternalPrinter get() {
    // The Context is read before the ApiService, and both are fetched fresh for every printer
    // built.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static SunmiInternalPrinter_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ApiService> apiProvider) {
    // Each javax.inject provider is wrapped separately, so both fields hold the Dagger provider
    // type.
    return new SunmiInternalPrinter_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(apiProvider));
  }

  public static SunmiInternalPrinter_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider) {
    return new SunmiInternalPrinter_Factory(contextProvider, apiProvider);
  }

  public static SunmiInternalPrinter newInstance(Context context, ApiService api) {
    return new SunmiInternalPrinter(context, api);
  }
}
