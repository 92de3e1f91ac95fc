/*
 * Supplies MenuIngredientsRepository instances to Dagger, each built from the ApiService the
 * provider returns when get() runs. newInstance lets callers build one from an ApiService
 * directly.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;

public final class MenuIngredientsRepository_Factory implements Factory<MenuIngredientsRepository> {
  private final Provider<ApiService> apiProvider;

  public MenuIngredientsRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MenuIngredientsRepository get() {
    return newInstance(apiProvider.get());
  }

  public static MenuIngredientsRepository_Factory create(
      javax.inject.Provider<ApiService> apiProvider) {
    // Wraps the javax.inject provider so the single constructor only has to accept the Dagger
    // Provider type.
    return new MenuIngredientsRepository_Factory(Providers.asDaggerProvider(apiProvider));
  }

  public static MenuIngredientsRepository_Factory create(Provider<ApiService> apiProvider) {
    return new MenuIngredientsRepository_Factory(apiProvider);
  }

  public static MenuIngredientsRepository newInstance(ApiService api) {
    return new MenuIngredientsRepository(api);
  }
}
