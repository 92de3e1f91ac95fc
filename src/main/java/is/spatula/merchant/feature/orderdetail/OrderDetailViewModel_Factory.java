/*
 * Builds OrderDetailViewModel instances for Dagger from twelve dependencies. The constructor
 * stores one provider per dependency. Each get() call reads all twelve providers and passes their
 * results, in a fixed order, through newInstance to the OrderDetailViewModel constructor. The
 * create overloads are the static entry points: one wraps javax.inject providers with
 * Providers.asDaggerProvider first, and the other takes Dagger providers directly. The factory
 * keeps no state beyond the providers, so one factory can serve many get() calls.
 */
package is.spatula.merchant.feature.orderdetail;

import android.app.Application;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.drivers.DriverTrackingHolder;
import is.spatula.merchant.core.events.OrderDetailSeed;
import is.spatula.merchant.core.events.OrderEvents;
import is.spatula.merchant.core.flags.FeatureFlagsRepository;
import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.network.LiveUpdatesClient;
import is.spatula.merchant.core.orders.OrderCache;
import is.spatula.merchant.core.preferences.PrepDocketPreferences;
import is.spatula.merchant.core.printing.EscPosPrinter;
import is.spatula.merchant.core.shipday.ShipdayStoreStateHolder;

public final class OrderDetailViewModel_Factory implements Factory<OrderDetailViewModel> {
  /**
   * There is one field per constructor parameter of OrderDetailViewModel. Each holds a provider
   * rather than a value, so a dependency is resolved only when get() runs.
   */
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<PrepDocketPreferences> prepDocketPrefsProvider;

  private final Provider<OrderEvents> orderEventsProvider;

  private final Provider<OrderDetailSeed> orderDetailSeedProvider;

  private final Provider<OrderCache> orderCacheProvider;

  private final Provider<LiveUpdatesClient> liveUpdatesProvider;

  private final Provider<ShipdayStoreStateHolder> shipdayStoreStateHolderProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsProvider;

  private final Provider<DriverTrackingHolder> driverTrackingHolderProvider;

  /**
   * The saved state handle is obtained through a provider like every other dependency; this
   * factory does not build it itself.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Parameter order here, in both create overloads and in newInstance must stay aligned with
   * OrderDetailViewModel's constructor. Because all twelve types differ, a swapped pair fails to
   * compile instead of passing a value to the wrong parameter.
   */
  public OrderDetailViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<OrderEvents> orderEventsProvider, Provider<OrderDetailSeed> orderDetailSeedProvider,
      Provider<OrderCache> orderCacheProvider, Provider<LiveUpdatesClient> liveUpdatesProvider,
      Provider<ShipdayStoreStateHolder> shipdayStoreStateHolderProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider,
      Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // These are assignments only. No provider is called here, so building the factory creates no
    // dependencies.
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.prepDocketPrefsProvider = prepDocketPrefsProvider;
    this.orderEventsProvider = orderEventsProvider;
    this.orderDetailSeedProvider = orderDetailSeedProvider;
    this.orderCacheProvider = orderCacheProvider;
    this.liveUpdatesProvider = liveUpdatesProvider;
    this.shipdayStoreStateHolderProvider = shipdayStoreStateHolderProvider;
    this.featureFlagsProvider = featureFlagsProvider;
    this.driverTrackingHolderProvider = driverTrackingHolderProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  /**
   * A new OrderDetailViewModel is constructed on every call, and the factory keeps no reference to
   * it.
   */
  @Override
  public OrderDetailViewModel get() {
    // Each provider's get() is called exactly once per invocation, left to right from appProvider
    // to savedStateHandleProvider, so any side effects in those providers happen in that order. No
    // result is checked for null; each goes straight to newInstance.
    return newInstance(appProvider.get(), apiProvider.get(), escPosPrinterProvider.get(), prepDocketPrefsProvider.get(), orderEventsProvider.get(), orderDetailSeedProvider.get(), orderCacheProvider.get(), liveUpdatesProvider.get(), shipdayStoreStateHolderProvider.get(), featureFlagsProvider.get(), driverTrackingHolderProvider.get(), savedStateHandleProvider.get());
  }

  public static OrderDetailViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      javax.inject.Provider<OrderEvents> orderEventsProvider,
      javax.inject.Provider<OrderDetailSeed> orderDetailSeedProvider,
      javax.inject.Provider<OrderCache> orderCacheProvider,
      javax.inject.Provider<LiveUpdatesClient> liveUpdatesProvider,
      javax.inject.Provider<ShipdayStoreStateHolder> shipdayStoreStateHolderProvider,
      javax.inject.Provider<FeatureFlagsRepository> featureFlagsProvider,
      javax.inject.Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      javax.inject.Provider<SavedStateHandle> savedStateHandleProvider) {
    // For example, twelve javax.inject providers become twelve Dagger providers through
    // asDaggerProvider, each in the same position, before the constructor runs.
    return new OrderDetailViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(prepDocketPrefsProvider), Providers.asDaggerProvider(orderEventsProvider), Providers.asDaggerProvider(orderDetailSeedProvider), Providers.asDaggerProvider(orderCacheProvider), Providers.asDaggerProvider(liveUpdatesProvider), Providers.asDaggerProvider(shipdayStoreStateHolderProvider), Providers.asDaggerProvider(featureFlagsProvider), Providers.asDaggerProvider(driverTrackingHolderProvider), Providers.asDaggerProvider(savedStateHandleProvider));
  }

  public static OrderDetailViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<OrderEvents> orderEventsProvider, Provider<OrderDetailSeed> orderDetailSeedProvider,
      Provider<OrderCache> orderCacheProvider, Provider<LiveUpdatesClient> liveUpdatesProvider,
      Provider<ShipdayStoreStateHolder> shipdayStoreStateHolderProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider,
      Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    // Dagger providers need no adapting, so they are passed through in the same order.
    return new OrderDetailViewModel_Factory(appProvider, apiProvider, escPosPrinterProvider, prepDocketPrefsProvider, orderEventsProvider, orderDetailSeedProvider, orderCacheProvider, liveUpdatesProvider, shipdayStoreStateHolderProvider, featureFlagsProvider, driverTrackingHolderProvider, savedStateHandleProvider);
  }

  public static OrderDetailViewModel newInstance(Application app, ApiService apiService,
      EscPosPrinter escPosPrinter, PrepDocketPreferences prepDocketPrefs,
      OrderEvents orderEvents, OrderDetailSeed orderDetailSeed, OrderCache orderCache,
      LiveUpdatesClient liveUpdates, ShipdayStoreStateHolder shipdayStoreStateHolder,
      FeatureFlagsRepository featureFlags, DriverTrackingHolder driverTrackingHolder,
      SavedStateHandle savedState) {
    // Being static, this can construct the view model without a factory when the dependencies are
    // already resolved; it adds no logic of its own.
    return new OrderDetailViewModel(app, apiService, escPosPrinter, prepDocketPrefs, orderEvents, orderDetailSeed, orderCache, liveUpdates, shipdayStoreStateHolder, featureFlags, driverTrackingHolder, savedState);
  }
}
