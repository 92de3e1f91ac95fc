/*
 * Builds SettingsViewModel objects for Dagger from seventeen dependencies, each held as an
 * unresolved provider. The create overloads produce a factory from either provider type, get()
 * resolves every provider once per call and passes the results to newInstance, and newInstance
 * invokes the SettingsViewModel constructor. The same argument order runs through the constructor,
 * get(), both create methods and newInstance, so adding, removing or reordering a dependency means
 * editing all five in step. Every get() returns a new SettingsViewModel.
 */
package is.spatula.merchant.feature.settings;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.flags.FeatureFlagsRepository;
import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.notifications.NotificationSoundPlayer;
import is.spatula.merchant.core.notifications.PushSubscriptionStore;
import is.spatula.merchant.core.preferences.BtPrintSpeedPreferences;
import is.spatula.merchant.core.preferences.EodPrintPreferences;
import is.spatula.merchant.core.preferences.KitchenModePreferences;
import is.spatula.merchant.core.preferences.PrepDocketPreferences;
import is.spatula.merchant.core.preferences.ReceiptTextModePreferences;
import is.spatula.merchant.core.preferences.SchedulePromotePreferences;
import is.spatula.merchant.core.preferences.StarPrinterPreferences;
import is.spatula.merchant.core.printing.EscPosPrinter;
import is.spatula.merchant.core.printing.PrinterStatusTracker;
import is.spatula.merchant.core.printing.SunmiInternalPrinter;
import is.spatula.merchant.core.printing.TemplateRepository;

/**
 * Dagger calls get() whenever it needs a SettingsViewModel, and the factory itself never keeps a
 * view model between calls.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // One provider per SettingsViewModel constructor parameter, seventeen in all, each assigned once
  // in the constructor and final afterwards, and none is called before get().
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  private final Provider<NotificationSoundPlayer> soundPlayerProvider;

  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<PushSubscriptionStore> pushStoreProvider;

  private final Provider<SchedulePromotePreferences> schedulePromotePrefsProvider;

  private final Provider<KitchenModePreferences> kitchenModePrefsProvider;

  private final Provider<PrepDocketPreferences> prepDocketPrefsProvider;

  private final Provider<TemplateRepository> templateRepositoryProvider;

  private final Provider<EodPrintPreferences> eodPrintPrefsProvider;

  private final Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider;

  private final Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider;

  private final Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider;

  private final Provider<StarPrinterPreferences> starPrinterPrefsProvider;

  private final Provider<PrinterStatusTracker> printerStatusTrackerProvider;

  // featureFlagsProvider sits last in every parameter list and in get(), matching its place as the
  // final SettingsViewModel argument.
  private final Provider<FeatureFlagsRepository> featureFlagsProvider;

  // Only stores the providers and performs no null check, so a null provider shows up as a
  // NullPointerException at the first get(), not here.
  public SettingsViewModel_Factory(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<NotificationSoundPlayer> soundPlayerProvider,
      Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<PushSubscriptionStore> pushStoreProvider,
      Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      Provider<KitchenModePreferences> kitchenModePrefsProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<EodPrintPreferences> eodPrintPrefsProvider,
      Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider,
      Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.deviceAuthProvider = deviceAuthProvider;
    this.soundPlayerProvider = soundPlayerProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.pushStoreProvider = pushStoreProvider;
    this.schedulePromotePrefsProvider = schedulePromotePrefsProvider;
    this.kitchenModePrefsProvider = kitchenModePrefsProvider;
    this.prepDocketPrefsProvider = prepDocketPrefsProvider;
    this.templateRepositoryProvider = templateRepositoryProvider;
    this.eodPrintPrefsProvider = eodPrintPrefsProvider;
    this.sunmiInternalPrinterProvider = sunmiInternalPrinterProvider;
    this.btPrintSpeedPrefsProvider = btPrintSpeedPrefsProvider;
    this.receiptTextModePrefsProvider = receiptTextModePrefsProvider;
    this.starPrinterPrefsProvider = starPrinterPrefsProvider;
    this.printerStatusTrackerProvider = printerStatusTrackerProvider;
    this.featureFlagsProvider = featureFlagsProvider;
  }

  // Each call resolves all seventeen providers and builds a fresh view model. For example, two
  // calls invoke appProvider.get() twice and return two distinct SettingsViewModel objects, though
  // the dependencies inside them may be the same objects when their providers return shared
  // instances.
  @Override
  public SettingsViewModel get() {
    // Arguments are evaluated left to right, so appProvider runs first and featureFlagsProvider
    // last; if any provider throws, those after it are not called and no SettingsViewModel is
    // created.
    return newInstance(appProvider.get(), apiProvider.get(), deviceAuthProvider.get(), soundPlayerProvider.get(), escPosPrinterProvider.get(), pushStoreProvider.get(), schedulePromotePrefsProvider.get(), kitchenModePrefsProvider.get(), prepDocketPrefsProvider.get(), templateRepositoryProvider.get(), eodPrintPrefsProvider.get(), sunmiInternalPrinterProvider.get(), btPrintSpeedPrefsProvider.get(), receiptTextModePrefsProvider.get(), starPrinterPrefsProvider.get(), printerStatusTrackerProvider.get(), featureFlagsProvider.get());
  }

  // Accepts javax.inject providers and wraps each of the seventeen with Providers.asDaggerProvider
  // before handing them to the constructor, so callers holding either provider type can obtain the
  // same kind of factory.
  public static SettingsViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider,
      javax.inject.Provider<NotificationSoundPlayer> soundPlayerProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<PushSubscriptionStore> pushStoreProvider,
      javax.inject.Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      javax.inject.Provider<KitchenModePreferences> kitchenModePrefsProvider,
      javax.inject.Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      javax.inject.Provider<TemplateRepository> templateRepositoryProvider,
      javax.inject.Provider<EodPrintPreferences> eodPrintPrefsProvider,
      javax.inject.Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      javax.inject.Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider,
      javax.inject.Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      javax.inject.Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      javax.inject.Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      javax.inject.Provider<FeatureFlagsRepository> featureFlagsProvider) {
    return new SettingsViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(deviceAuthProvider), Providers.asDaggerProvider(soundPlayerProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(pushStoreProvider), Providers.asDaggerProvider(schedulePromotePrefsProvider), Providers.asDaggerProvider(kitchenModePrefsProvider), Providers.asDaggerProvider(prepDocketPrefsProvider), Providers.asDaggerProvider(templateRepositoryProvider), Providers.asDaggerProvider(eodPrintPrefsProvider), Providers.asDaggerProvider(sunmiInternalPrinterProvider), Providers.asDaggerProvider(btPrintSpeedPrefsProvider), Providers.asDaggerProvider(receiptTextModePrefsProvider), Providers.asDaggerProvider(starPrinterPrefsProvider), Providers.asDaggerProvider(printerStatusTrackerProvider), Providers.asDaggerProvider(featureFlagsProvider));
  }

  // Takes Dagger's own Provider type, so the arguments go straight to the constructor without any
  // wrapping.
  public static SettingsViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<NotificationSoundPlayer> soundPlayerProvider,
      Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<PushSubscriptionStore> pushStoreProvider,
      Provider<SchedulePromotePreferences> schedulePromotePrefsProvider,
      Provider<KitchenModePreferences> kitchenModePrefsProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<EodPrintPreferences> eodPrintPrefsProvider,
      Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider,
      Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<PrinterStatusTracker> printerStatusTrackerProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    // Argument order here must match the constructor's parameter order, since get() reads the
    // fields in that same sequence.
    return new SettingsViewModel_Factory(appProvider, apiProvider, deviceAuthProvider, soundPlayerProvider, escPosPrinterProvider, pushStoreProvider, schedulePromotePrefsProvider, kitchenModePrefsProvider, prepDocketPrefsProvider, templateRepositoryProvider, eodPrintPrefsProvider, sunmiInternalPrinterProvider, btPrintSpeedPrefsProvider, receiptTextModePrefsProvider, starPrinterPrefsProvider, printerStatusTrackerProvider, featureFlagsProvider);
  }

  // Builds a SettingsViewModel from dependencies that are already resolved, bypassing providers
  // altogether. get() relies on it, so it is the only place in this factory that calls the
  // SettingsViewModel constructor, and its parameter list mirrors that constructor exactly.
  public static SettingsViewModel newInstance(Application app, ApiService api,
      DeviceAuthRepository deviceAuth, NotificationSoundPlayer soundPlayer,
      EscPosPrinter escPosPrinter, PushSubscriptionStore pushStore,
      SchedulePromotePreferences schedulePromotePrefs, KitchenModePreferences kitchenModePrefs,
      PrepDocketPreferences prepDocketPrefs, TemplateRepository templateRepository,
      EodPrintPreferences eodPrintPrefs, SunmiInternalPrinter sunmiInternalPrinter,
      BtPrintSpeedPreferences btPrintSpeedPrefs, ReceiptTextModePreferences receiptTextModePrefs,
      StarPrinterPreferences starPrinterPrefs, PrinterStatusTracker printerStatusTracker,
      FeatureFlagsRepository featureFlags) {
    return new SettingsViewModel(app, api, deviceAuth, soundPlayer, escPosPrinter, pushStore, schedulePromotePrefs, kitchenModePrefs, prepDocketPrefs, templateRepository, eodPrintPrefs, sunmiInternalPrinter, btPrintSpeedPrefs, receiptTextModePrefs, starPrinterPrefs, printerStatusTracker, featureFlags);
  }
}
