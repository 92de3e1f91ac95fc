/*
 * Builds OrdersViewModel instances for dependency injection from fifteen providers. The factory is
 * created through either `create` overload or the constructor, which only stores the providers.
 * Each `get()` then asks every provider for a value and hands all fifteen to `newInstance`, which
 * calls the view model constructor. No provider is touched before `get()`, so nothing is built
 * when the factory itself is made.
 */
package is.spatula.merchant.feature.orders;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.events.OrderEvents;
import is.spatula.merchant.core.flags.FeatureFlagsRepository;
import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.network.LiveUpdatesClient;
import is.spatula.merchant.core.network.NetworkMonitor;
import is.spatula.merchant.core.network.PollScheduler;
import is.spatula.merchant.core.orders.OrderCache;
import is.spatula.merchant.core.preferences.ActiveOrdersSnapshotStore;
import is.spatula.merchant.core.preferences.KitchenModePreferences;
import is.spatula.merchant.core.preferences.SchedulePromotePreferences;
import is.spatula.merchant.core.printing.EscPosPrinter;
import is.spatula.merchant.core.printing.MarketplaceTicketPrinter;
import is.spatula.merchant.core.printing.PrintRetryQueue;

public final class OrdersViewModel_Factory implements Factory<OrdersViewModel> {
  /**
   * Each field holds a provider, not a dependency, and is read again on every `get()` call, so
   * what each call receives depends on how that provider scopes its values.
   */
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<OrderEvents> orderEventsProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<SchedulePromotePreferences> schedulePromotePrefsProvider;

  private final Provider<KitchenModePreferences> kitchenModePrefsProvider;

  private final Provider<PrintRetryQueue> printRetryQueueProvider;

  private final Provider<LiveUpdatesClient> liveUpdatesProvider;

  private final Provider<PollScheduler> pollSchedulerProvider;

  private final Provider<OrderCache> orderCacheProvider;

  private final Provider<ActiveOrdersSnapshotStore> snapshotStoreProvider;

  private final Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsProvider;

  /**
   * Only assigns the providers, with no null checks and no `get()` calls. A null provider surfaces
   * only as a NullPointerException on the first `get()`.
   */
  public OrdersViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<EscPosPrinter> escPosPrinterProvider, Provider<OrderEvents> orderEventsProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      Provider<KitchenModePreferences> kitchenModePrefsProvider,
      Provider<PrintRetryQueue> printRetryQueueProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider, Provider<PollScheduler> pollSchedulerProvider,
      Provider<OrderCache> orderCacheProvider, Provider<ActiveOrdersSnapshotStore> snapshotStoreProvider,
      Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.deviceAuthProvider = deviceAuthProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.orderEventsProvider = orderEventsProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.schedulePromotePrefsProvider = schedulePromotePrefsProvider;
    this.kitchenModePrefsProvider = kitchenModePrefsProvider;
    this.printRetryQueueProvider = printRetryQueueProvider;
    this.liveUpdatesProvider = liveUpdatesProvider;
    this.pollSchedulerProvider = pollSchedulerProvider;
    this.orderCacheProvider = orderCacheProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.marketplaceTicketPrinterProvider = marketplaceTicketPrinterProvider;
    this.featureFlagsProvider = featureFlagsProvider;
  }

  /**
   * Java evaluates the arguments left to right, so providers are queried in declaration order,
   * from application through feature flags, each exactly once per call. If one throws, the later
   * providers are never asked and no view model is returned. Each call constructs a new
   * OrdersViewModel; whether two calls share an ApiService or an OrderCache depends entirely on
   * the providers passed in.
   */
  @Override
  public OrdersViewModel get() {
    return newInstance(appProvider.get(), apiProvider.get(), deviceAuthProvider.get(), escPosPrinterProvider.get(), orderEventsProvider.get(), networkMonitorProvider.get(), schedulePromotePrefsProvider.get(), kitchenModePrefsProvider.get(), printRetryQueueProvider.get(), liveUpdatesProvider.get(), pollSchedulerProvider.get(), orderCacheProvider.get(), snapshotStoreProvider.get(), marketplaceTicketPrinterProvider.get(), featureFlagsProvider.get());
  }

  /**
   * Takes Dagger's own provider type and passes the providers unchanged to the constructor, in the
   * same order as the constructor's parameters.
   */
  public static OrdersViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<EscPosPrinter> escPosPrinterProvider, Provider<OrderEvents> orderEventsProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      Provider<KitchenModePreferences> kitchenModePrefsProvider,
      Provider<PrintRetryQueue> printRetryQueueProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider, Provider<PollScheduler> pollSchedulerProvider,
      Provider<OrderCache> orderCacheProvider, Provider<ActiveOrdersSnapshotStore> snapshotStoreProvider,
      Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    return new OrdersViewModel_Factory(appProvider, apiProvider, deviceAuthProvider, escPosPrinterProvider, orderEventsProvider, networkMonitorProvider, schedulePromotePrefsProvider, kitchenModePrefsProvider, printRetryQueueProvider, liveUpdatesProvider, pollSchedulerProvider, orderCacheProvider, snapshotStoreProvider, marketplaceTicketPrinterProvider, featureFlagsProvider);
  }

  /**
   * Skips providers entirely and builds the view model straight from ready instances, so a caller
   * holding concrete dependencies does not need to wrap them. The argument order must match the
   * OrdersViewModel constructor's parameter order; since all fifteen types differ, a swap shows up
   * as a type error rather than a silent mix-up.
   */
  public static OrdersViewModel newInstance(Application app, ApiService api,
      DeviceAuthRepository deviceAuth, EscPosPrinter escPosPrinter, OrderEvents orderEvents,
      NetworkMonitor networkMonitor, SchedulePromotePreferences schedulePromotePrefs,
      KitchenModePreferences kitchenModePrefs, PrintRetryQueue printRetryQueue,
      LiveUpdatesClient liveUpdates, PollScheduler pollScheduler, OrderCache orderCache,
      ActiveOrdersSnapshotStore snapshotStore, MarketplaceTicketPrinter marketplaceTicketPrinter,
      FeatureFlagsRepository featureFlags) {
    return new OrdersViewModel(app, api, deviceAuth, escPosPrinter, orderEvents, networkMonitor, schedulePromotePrefs, kitchenModePrefs, printRetryQueue, liveUpdates, pollScheduler, orderCache, snapshotStore, marketplaceTicketPrinter, featureFlags);
  }

  /**
   * Accepts `javax.inject.Provider` instead of Dagger's provider type and wraps each one through
   * `Providers.asDaggerProvider`, so either kind of provider yields a factory that behaves the
   * same.
   */
  public static OrdersViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<OrderEvents> orderEventsProvider,
      javax.inject.Provider<NetworkMonitor> networkMonitorProvider,
      javax.inject.Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      javax.inject.Provider<KitchenModePreferences> kitchenModePrefsProvider,
      javax.inject.Provider<PrintRetryQueue> printRetryQueueProvider,
      javax.inject.Provider<LiveUpdatesClient> liveUpdatesProvider,
      javax.inject.Provider<PollScheduler> pollSchedulerProvider,
      javax.inject.Provider<OrderCache> orderCacheProvider,
      javax.inject.Provider<ActiveOrdersSnapshotStore> snapshotStoreProvider,
      javax.inject.Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      javax.inject.Provider<FeatureFlagsRepository> featureFlagsProvider) {
    // Wrapping happens once here, so every later `get()` goes through the wrapper around the
    // original javax provider.
    return new OrdersViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(deviceAuthProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(orderEventsProvider), Providers.asDaggerProvider(networkMonitorProvider), Providers.asDaggerProvider(schedulePromotePrefsProvider), Providers.asDaggerProvider(kitchenModePrefsProvider), Providers.asDaggerProvider(printRetryQueueProvider), Providers.asDaggerProvider(liveUpdatesProvider), Providers.asDaggerProvider(pollSchedulerProvider), Providers.asDaggerProvider(orderCacheProvider), Providers.asDaggerProvider(snapshotStoreProvider), Providers.asDaggerProvider(marketplaceTicketPrinterProvider), Providers.asDaggerProvider(featureFlagsProvider));
  }
}
