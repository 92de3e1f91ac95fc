/*
 * Builds MenuViewModel instances for Dagger. The three stored providers are read on every get()
 * call, and the Application, ApiService and ActionFailures they return go straight to the
 * MenuViewModel constructor through newInstance. One create overload adapts javax.inject providers
 * to Dagger's Provider type, and the other passes Dagger providers through unchanged.
 */
package is.spatula.merchant.feature.menu;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.ui.ActionFailures;

public final class MenuViewModel_Factory implements Factory<MenuViewModel> {
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<ActionFailures> actionFailuresProvider;

  public MenuViewModel_Factory(Provider<Application> appProvider, Provider<ApiService> apiProvider,
      Provider<ActionFailures> actionFailuresProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.actionFailuresProvider = actionFailuresProvider;
  }

  @Override
  public MenuViewModel get() {
    // No null or state checks happen here: the providers are queried left to right, and whatever
    // each returns reaches the constructor as is.
    return newInstance(appProvider.get(), apiProvider.get(), actionFailuresProvider.get());
  }

  public static MenuViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<ActionFailures> actionFailuresProvider) {
    // Each javax.inject provider is wrapped by Providers.asDaggerProvider, so this call makes
    // three adapters in parameter order.
    return new MenuViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(actionFailuresProvider));
  }

  public static MenuViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<ActionFailures> actionFailuresProvider) {
    return new MenuViewModel_Factory(appProvider, apiProvider, actionFailuresProvider);
  }

  public static MenuViewModel newInstance(Application app, ApiService apiService,
      ActionFailures actionFailures) {
    return new MenuViewModel(app, apiService, actionFailures);
  }
}
