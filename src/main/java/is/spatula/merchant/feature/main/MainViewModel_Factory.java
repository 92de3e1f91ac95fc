/*
 * Builds MainViewModel instances from 26 injected dependencies. The constructor stores one
 * provider per dependency. Each get() call asks every provider for a value and hands the results
 * to newInstance, which calls the MainViewModel constructor. The two create overloads are static
 * entry points that build the factory from either javax.inject or dagger.internal providers. The
 * argument order in get, newInstance and the constructor call must stay aligned with the
 * MainViewModel constructor, parameter by parameter. After construction the factory holds no
 * mutable state.
 */
package is.spatula.merchant.feature.main;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.drivers.DriverTrackingHolder;
import is.spatula.merchant.core.events.OrderDetailSeed;
import is.spatula.merchant.core.events.OrderEvents;
import is.spatula.merchant.core.flags.FeatureFlagsRepository;
import is.spatula.merchant.core.health.DeviceHealth;
import is.spatula.merchant.core.locale.StoreLocaleHolder;
import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.network.LiveUpdatesClient;
import is.spatula.merchant.core.network.NetworkMonitor;
import is.spatula.merchant.core.network.PollScheduler;
import is.spatula.merchant.core.notifications.PushSubscriptionStore;
import is.spatula.merchant.core.orders.OrderCache;
import is.spatula.merchant.core.preferences.AutoPrintDedupStore;
import is.spatula.merchant.core.preferences.PrepDocketPreferences;
import is.spatula.merchant.core.preferences.ScheduledAdvanceGuard;
import is.spatula.merchant.core.printing.EscPosPrinter;
import is.spatula.merchant.core.printing.MarketplaceTicketPrinter;
import is.spatula.merchant.core.printing.PrintRetryQueue;
import is.spatula.merchant.core.printing.PrinterRelocator;
import is.spatula.merchant.core.printing.PrinterStatusTracker;
import is.spatula.merchant.core.printing.TemplateRepository;
import is.spatula.merchant.core.routing.DirectionsRepository;
import is.spatula.merchant.core.ui.ActionFailures;
import is.spatula.merchant.core.ui.ProblemCenter;

/**
 * Implements Factory<MainViewModel>, so the injection graph can ask it for a fully wired view
 * model through get() without knowing the constructor's shape.
 */
public final class MainViewModel_Factory implements Factory<MainViewModel> {
  /**
   * Each field is a final provider that is queried on every get() call. The provider's own binding
   * decides whether each call returns a new object or a shared one; nothing here caches the
   * results.
   */
  private final Provider<Application> appProvider;

  /**
   * Supplies the ApiService passed as the second constructor argument.
   */
  private final Provider<ApiService> apiProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  /**
   * Supplies the EscPosPrinter passed as the fourth constructor argument.
   */
  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<OrderEvents> orderEventsProvider;

  private final Provider<OrderDetailSeed> orderDetailSeedProvider;

  private final Provider<PushSubscriptionStore> pushStoreProvider;

  private final Provider<PrintRetryQueue> printRetryQueueProvider;

  private final Provider<StoreLocaleHolder> storeLocaleHolderProvider;

  private final Provider<DriverTrackingHolder> driverTrackingHolderProvider;

  private final Provider<TemplateRepository> templateRepositoryProvider;

  private final Provider<PrepDocketPreferences> prepDocketPrefsProvider;

  /**
   * Supplies the LiveUpdatesClient; it sits between the prep-docket preferences and the poll
   * scheduler in every argument list below.
   */
  private final Provider<LiveUpdatesClient> liveUpdatesProvider;

  private final Provider<PollScheduler> pollSchedulerProvider;

  private final Provider<AutoPrintDedupStore> autoPrintDedupProvider;

  private final Provider<ScheduledAdvanceGuard> scheduledAdvanceGuardProvider;

  private final Provider<DirectionsRepository> directionsRepositoryProvider;

  private final Provider<OrderCache> orderCacheProvider;

  private final Provider<PrinterStatusTracker> printerStatusTrackerProvider;

  private final Provider<ActionFailures> actionFailuresProvider;

  private final Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider;

  private final Provider<ProblemCenter> problemCenterProvider;

  private final Provider<DeviceHealth> deviceHealthProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsProvider;

  /**
   * Last provider, matching the final parameter of newInstance and of the MainViewModel
   * constructor.
   */
  private final Provider<PrinterRelocator> printerRelocatorProvider;

  /**
   * Takes the providers in the same order as newInstance's parameters and keeps each one without
   * calling it. No dependency is resolved until get() runs, and no argument is checked for null
   * here.
   */
  public MainViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<EscPosPrinter> escPosPrinterProvider, Provider<OrderEvents> orderEventsProvider,
      Provider<OrderDetailSeed> orderDetailSeedProvider,
      Provider<PushSubscriptionStore> pushStoreProvider,
      Provider<PrintRetryQueue> printRetryQueueProvider,
      Provider<StoreLocaleHolder> storeLocaleHolderProvider,
      Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider, Provider<PollScheduler> pollSchedulerProvider,
      Provider<AutoPrintDedupStore> autoPrintDedupProvider,
      Provider<ScheduledAdvanceGuard> scheduledAdvanceGuardProvider,
      Provider<DirectionsRepository> directionsRepositoryProvider,
      Provider<OrderCache> orderCacheProvider,
      Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      Provider<ActionFailures> actionFailuresProvider,
      Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      Provider<ProblemCenter> problemCenterProvider, Provider<DeviceHealth> deviceHealthProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider,
      Provider<PrinterRelocator> printerRelocatorProvider) {
    // Each assignment copies one parameter into the field of the same name. A provider dropped
    // here would leave its field null, and the next get() would throw a NullPointerException.
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.deviceAuthProvider = deviceAuthProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.orderEventsProvider = orderEventsProvider;
    this.orderDetailSeedProvider = orderDetailSeedProvider;
    this.pushStoreProvider = pushStoreProvider;
    this.printRetryQueueProvider = printRetryQueueProvider;
    this.storeLocaleHolderProvider = storeLocaleHolderProvider;
    this.driverTrackingHolderProvider = driverTrackingHolderProvider;
    this.templateRepositoryProvider = templateRepositoryProvider;
    this.prepDocketPrefsProvider = prepDocketPrefsProvider;
    this.liveUpdatesProvider = liveUpdatesProvider;
    this.pollSchedulerProvider = pollSchedulerProvider;
    this.autoPrintDedupProvider = autoPrintDedupProvider;
    this.scheduledAdvanceGuardProvider = scheduledAdvanceGuardProvider;
    this.directionsRepositoryProvider = directionsRepositoryProvider;
    this.orderCacheProvider = orderCacheProvider;
    this.printerStatusTrackerProvider = printerStatusTrackerProvider;
    this.actionFailuresProvider = actionFailuresProvider;
    this.marketplaceTicketPrinterProvider = marketplaceTicketPrinterProvider;
    this.problemCenterProvider = problemCenterProvider;
    this.deviceHealthProvider = deviceHealthProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.featureFlagsProvider = featureFlagsProvider;
    this.printerRelocatorProvider = printerRelocatorProvider;
  }

  /**
   * Every call builds a new MainViewModel; the factory does not remember earlier results.
   */
  @Override
  public MainViewModel get() {
    // Java evaluates arguments left to right, so the providers are queried in field order, from
    // appProvider through printerRelocatorProvider. If one of them throws, the later ones are not
    // called and no view model is built. For example, a failure in orderCacheProvider (the 18th
    // argument) means the remaining eight providers are never asked.
    return newInstance(appProvider.get(), apiProvider.get(), deviceAuthProvider.get(), escPosPrinterProvider.get(), orderEventsProvider.get(), orderDetailSeedProvider.get(), pushStoreProvider.get(), printRetryQueueProvider.get(), storeLocaleHolderProvider.get(), driverTrackingHolderProvider.get(), templateRepositoryProvider.get(), prepDocketPrefsProvider.get(), liveUpdatesProvider.get(), pollSchedulerProvider.get(), autoPrintDedupProvider.get(), scheduledAdvanceGuardProvider.get(), directionsRepositoryProvider.get(), orderCacheProvider.get(), printerStatusTrackerProvider.get(), actionFailuresProvider.get(), marketplaceTicketPrinterProvider.get(), problemCenterProvider.get(), deviceHealthProvider.get(), networkMonitorProvider.get(), featureFlagsProvider.get(), printerRelocatorProvider.get());
  }

  /**
   * Entry point for callers holding javax.inject providers. Each one is adapted to the
   * dagger.internal.Provider type that the fields require, so get() can treat all 26 the same way.
   */
  public static MainViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<OrderEvents> orderEventsProvider,
      javax.inject.Provider<OrderDetailSeed> orderDetailSeedProvider,
      javax.inject.Provider<PushSubscriptionStore> pushStoreProvider,
      javax.inject.Provider<PrintRetryQueue> printRetryQueueProvider,
      javax.inject.Provider<StoreLocaleHolder> storeLocaleHolderProvider,
      javax.inject.Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      javax.inject.Provider<TemplateRepository> templateRepositoryProvider,
      javax.inject.Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      javax.inject.Provider<LiveUpdatesClient> liveUpdatesProvider,
      javax.inject.Provider<PollScheduler> pollSchedulerProvider,
      javax.inject.Provider<AutoPrintDedupStore> autoPrintDedupProvider,
      javax.inject.Provider<ScheduledAdvanceGuard> scheduledAdvanceGuardProvider,
      javax.inject.Provider<DirectionsRepository> directionsRepositoryProvider,
      javax.inject.Provider<OrderCache> orderCacheProvider,
      javax.inject.Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      javax.inject.Provider<ActionFailures> actionFailuresProvider,
      javax.inject.Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      javax.inject.Provider<ProblemCenter> problemCenterProvider,
      javax.inject.Provider<DeviceHealth> deviceHealthProvider,
      javax.inject.Provider<NetworkMonitor> networkMonitorProvider,
      javax.inject.Provider<FeatureFlagsRepository> featureFlagsProvider,
      javax.inject.Provider<PrinterRelocator> printerRelocatorProvider) {
    // Wraps the 26 arguments one by one with Providers.asDaggerProvider, keeping their positions,
    // and passes them to the constructor. Moving a wrapped argument to a different slot compiles
    // only if the types still line up, and here each slot has a distinct type.
    return new MainViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(deviceAuthProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(orderEventsProvider), Providers.asDaggerProvider(orderDetailSeedProvider), Providers.asDaggerProvider(pushStoreProvider), Providers.asDaggerProvider(printRetryQueueProvider), Providers.asDaggerProvider(storeLocaleHolderProvider), Providers.asDaggerProvider(driverTrackingHolderProvider), Providers.asDaggerProvider(templateRepositoryProvider), Providers.asDaggerProvider(prepDocketPrefsProvider), Providers.asDaggerProvider(liveUpdatesProvider), Providers.asDaggerProvider(pollSchedulerProvider), Providers.asDaggerProvider(autoPrintDedupProvider), Providers.asDaggerProvider(scheduledAdvanceGuardProvider), Providers.asDaggerProvider(directionsRepositoryProvider), Providers.asDaggerProvider(orderCacheProvider), Providers.asDaggerProvider(printerStatusTrackerProvider), Providers.asDaggerProvider(actionFailuresProvider), Providers.asDaggerProvider(marketplaceTicketPrinterProvider), Providers.asDaggerProvider(problemCenterProvider), Providers.asDaggerProvider(deviceHealthProvider), Providers.asDaggerProvider(networkMonitorProvider), Providers.asDaggerProvider(featureFlagsProvider), Providers.asDaggerProvider(printerRelocatorProvider));
  }

  /**
   * Overload for callers that already hold dagger.internal providers. They are passed straight to
   * the constructor with no wrapping.
   */
  public static MainViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<EscPosPrinter> escPosPrinterProvider, Provider<OrderEvents> orderEventsProvider,
      Provider<OrderDetailSeed> orderDetailSeedProvider,
      Provider<PushSubscriptionStore> pushStoreProvider,
      Provider<PrintRetryQueue> printRetryQueueProvider,
      Provider<StoreLocaleHolder> storeLocaleHolderProvider,
      Provider<DriverTrackingHolder> driverTrackingHolderProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<LiveUpdatesClient> liveUpdatesProvider, Provider<PollScheduler> pollSchedulerProvider,
      Provider<AutoPrintDedupStore> autoPrintDedupProvider,
      Provider<ScheduledAdvanceGuard> scheduledAdvanceGuardProvider,
      Provider<DirectionsRepository> directionsRepositoryProvider,
      Provider<OrderCache> orderCacheProvider,
      Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      Provider<ActionFailures> actionFailuresProvider,
      Provider<MarketplaceTicketPrinter> marketplaceTicketPrinterProvider,
      Provider<ProblemCenter> problemCenterProvider, Provider<DeviceHealth> deviceHealthProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider,
      Provider<PrinterRelocator> printerRelocatorProvider) {
    // Pure pass-through in parameter order; this overload adds no behaviour beyond the
    // constructor.
    return new MainViewModel_Factory(appProvider, apiProvider, deviceAuthProvider, escPosPrinterProvider, orderEventsProvider, orderDetailSeedProvider, pushStoreProvider, printRetryQueueProvider, storeLocaleHolderProvider, driverTrackingHolderProvider, templateRepositoryProvider, prepDocketPrefsProvider, liveUpdatesProvider, pollSchedulerProvider, autoPrintDedupProvider, scheduledAdvanceGuardProvider, directionsRepositoryProvider, orderCacheProvider, printerStatusTrackerProvider, actionFailuresProvider, marketplaceTicketPrinterProvider, problemCenterProvider, deviceHealthProvider, networkMonitorProvider, featureFlagsProvider, printerRelocatorProvider);
  }

  /**
   * Builds a MainViewModel directly from resolved objects, without any providers. get() relies on
   * it, and other code can call it to construct the view model with hand-made dependencies. Each
   * parameter has a different type, so swapping two arguments at a call site fails to compile
   * rather than wiring the wrong object.
   */
  public static MainViewModel newInstance(Application app, ApiService api,
      DeviceAuthRepository deviceAuth, EscPosPrinter escPosPrinter, OrderEvents orderEvents,
      OrderDetailSeed orderDetailSeed, PushSubscriptionStore pushStore,
      PrintRetryQueue printRetryQueue, StoreLocaleHolder storeLocaleHolder,
      DriverTrackingHolder driverTrackingHolder, TemplateRepository templateRepository,
      PrepDocketPreferences prepDocketPrefs, LiveUpdatesClient liveUpdates,
      PollScheduler pollScheduler, AutoPrintDedupStore autoPrintDedup,
      ScheduledAdvanceGuard scheduledAdvanceGuard, DirectionsRepository directionsRepository,
      OrderCache orderCache, PrinterStatusTracker printerStatusTracker,
      ActionFailures actionFailures, MarketplaceTicketPrinter marketplaceTicketPrinter,
      ProblemCenter problemCenter, DeviceHealth deviceHealth, NetworkMonitor networkMonitor,
      FeatureFlagsRepository featureFlags, PrinterRelocator printerRelocator) {
    // Forwards all 26 objects unchanged and in order to the MainViewModel constructor; nothing is
    // checked or transformed here.
    return new MainViewModel(app, api, deviceAuth, escPosPrinter, orderEvents, orderDetailSeed, pushStore, printRetryQueue, storeLocaleHolder, driverTrackingHolder, templateRepository, prepDocketPrefs, liveUpdates, pollScheduler, autoPrintDedup, scheduledAdvanceGuard, directionsRepository, orderCache, printerStatusTracker, actionFailures, marketplaceTicketPrinter, problemCenter, deviceHealth, networkMonitor, featureFlags, printerRelocator);
  }
}
