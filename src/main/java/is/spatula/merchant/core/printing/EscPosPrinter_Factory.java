/*
 * Supplies EscPosPrinter instances to Dagger by holding one provider for each of the nineteen
 * constructor dependencies. These are the app Context, the template and ingredient repositories,
 * the receipt renderers and fetchers, the Sunmi, Bluetooth, Star and USB transports, several
 * preference stores, the relocator, the status tracker and the feature flags. The factory keeps no
 * other state. get() resolves every provider in turn and forwards the values to newInstance, which
 * calls the constructor. The create overloads build a factory from javax.inject providers,
 * wrapping them first, or from Dagger providers passed straight through.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.flags.FeatureFlagsRepository;
import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.preferences.EodPrintPreferences;
import is.spatula.merchant.core.preferences.PrepDocketPreferences;
import is.spatula.merchant.core.preferences.ReceiptTextModePreferences;
import is.spatula.merchant.core.preferences.StarPrinterPreferences;
import is.spatula.merchant.core.printing.receipt.WebViewReceiptRenderer;

public final class EscPosPrinter_Factory implements Factory<EscPosPrinter> {
  /**
   * Fields, constructor parameters, both create overloads and newInstance all list the
   * dependencies in the same order as the EscPosPrinter constructor. Adding a dependency therefore
   * means adding a field, a constructor parameter, an assignment and an argument in each create
   * and in newInstance, all at the same position.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<TemplateRepository> templateRepositoryProvider;

  private final Provider<ReceiptImageRenderer> receiptImageRendererProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider;

  /**
   * Field names say printer but the types are transports: bluetoothPrinterProvider yields a
   * BluetoothPrinterTransport and starPrinterProvider a StarXpandTransport.
   */
  private final Provider<BluetoothPrinterTransport> bluetoothPrinterProvider;

  private final Provider<StarXpandTransport> starPrinterProvider;

  private final Provider<StarPrinterPreferences> starPrinterPrefsProvider;

  private final Provider<UsbPrinterTransport> usbPrinterProvider;

  private final Provider<EodPrintPreferences> eodPrintPrefsProvider;

  private final Provider<ReceiptEscPosFetcher> receiptEscPosFetcherProvider;

  private final Provider<ReceiptRasterFetcher> receiptRasterFetcherProvider;

  private final Provider<MenuIngredientsRepository> menuIngredientsRepositoryProvider;

  private final Provider<PrepDocketPreferences> prepDocketPrefsProvider;

  private final Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider;

  private final Provider<WebViewReceiptRenderer> webViewRendererProvider;

  /**
   * PrinterRelocator and PrinterStatusTracker are also constructor arguments of
   * PrinterRelocator_Factory, PrintRetryQueue_Factory and PrinterFixer_Factory. Whether the
   * printer and those objects get the same instance depends on how the component scopes these
   * bindings, not on this factory.
   */
  private final Provider<PrinterRelocator> printerRelocatorProvider;

  private final Provider<PrinterStatusTracker> statusTrackerProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is created until get()
   * runs. Nothing here checks for null, so a null provider fails only when get() first calls it.
   */
  public EscPosPrinter_Factory(Provider<Context> appContextProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<ReceiptImageRenderer> receiptImageRendererProvider, Provider<ApiService> apiProvider,
      Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      Provider<BluetoothPrinterTransport> bluetoothPrinterProvider,
      Provider<StarXpandTransport> starPrinterProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<UsbPrinterTransport> usbPrinterProvider,
      Provider<EodPrintPreferences> eodPrintPrefsProvider,
      Provider<ReceiptEscPosFetcher> receiptEscPosFetcherProvider,
      Provider<ReceiptRasterFetcher> receiptRasterFetcherProvider,
      Provider<MenuIngredientsRepository> menuIngredientsRepositoryProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      Provider<WebViewReceiptRenderer> webViewRendererProvider,
      Provider<PrinterRelocator> printerRelocatorProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    this.appContextProvider = appContextProvider;
    this.templateRepositoryProvider = templateRepositoryProvider;
    this.receiptImageRendererProvider = receiptImageRendererProvider;
    this.apiProvider = apiProvider;
    this.sunmiInternalPrinterProvider = sunmiInternalPrinterProvider;
    this.bluetoothPrinterProvider = bluetoothPrinterProvider;
    this.starPrinterProvider = starPrinterProvider;
    this.starPrinterPrefsProvider = starPrinterPrefsProvider;
    this.usbPrinterProvider = usbPrinterProvider;
    this.eodPrintPrefsProvider = eodPrintPrefsProvider;
    this.receiptEscPosFetcherProvider = receiptEscPosFetcherProvider;
    this.receiptRasterFetcherProvider = receiptRasterFetcherProvider;
    this.menuIngredientsRepositoryProvider = menuIngredientsRepositoryProvider;
    this.prepDocketPrefsProvider = prepDocketPrefsProvider;
    this.receiptTextModePrefsProvider = receiptTextModePrefsProvider;
    this.webViewRendererProvider = webViewRendererProvider;
    this.printerRelocatorProvider = printerRelocatorProvider;
    this.statusTrackerProvider = statusTrackerProvider;
    this.featureFlagsProvider = featureFlagsProvider;
  }

  @Override
  public EscPosPrinter get() {
    // Calls all nineteen providers left to right in constructor order, then builds a new
    // EscPosPrinter on every call. If any provider throws, the providers after it are not called
    // and no printer is returned.
    return newInstance(appContextProvider.get(), templateRepositoryProvider.get(), receiptImageRendererProvider.get(), apiProvider.get(), sunmiInternalPrinterProvider.get(), bluetoothPrinterProvider.get(), starPrinterProvider.get(), starPrinterPrefsProvider.get(), usbPrinterProvider.get(), eodPrintPrefsProvider.get(), receiptEscPosFetcherProvider.get(), receiptRasterFetcherProvider.get(), menuIngredientsRepositoryProvider.get(), prepDocketPrefsProvider.get(), receiptTextModePrefsProvider.get(), webViewRendererProvider.get(), printerRelocatorProvider.get(), statusTrackerProvider.get(), featureFlagsProvider.get());
  }

  /**
   * Overload for javax.inject providers: each one is wrapped with Providers.asDaggerProvider, in
   * the same order, before the constructor sees it, so both create paths end in the same factory
   * shape.
   */
  public static EscPosPrinter_Factory create(javax.inject.Provider<Context> appContextProvider,
      javax.inject.Provider<TemplateRepository> templateRepositoryProvider,
      javax.inject.Provider<ReceiptImageRenderer> receiptImageRendererProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      javax.inject.Provider<BluetoothPrinterTransport> bluetoothPrinterProvider,
      javax.inject.Provider<StarXpandTransport> starPrinterProvider,
      javax.inject.Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      javax.inject.Provider<UsbPrinterTransport> usbPrinterProvider,
      javax.inject.Provider<EodPrintPreferences> eodPrintPrefsProvider,
      javax.inject.Provider<ReceiptEscPosFetcher> receiptEscPosFetcherProvider,
      javax.inject.Provider<ReceiptRasterFetcher> receiptRasterFetcherProvider,
      javax.inject.Provider<MenuIngredientsRepository> menuIngredientsRepositoryProvider,
      javax.inject.Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      javax.inject.Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      javax.inject.Provider<WebViewReceiptRenderer> webViewRendererProvider,
      javax.inject.Provider<PrinterRelocator> printerRelocatorProvider,
      javax.inject.Provider<PrinterStatusTracker> statusTrackerProvider,
      javax.inject.Provider<FeatureFlagsRepository> featureFlagsProvider) {
    return new EscPosPrinter_Factory(Providers.asDaggerProvider(appContextProvider), Providers.asDaggerProvider(templateRepositoryProvider), Providers.asDaggerProvider(receiptImageRendererProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(sunmiInternalPrinterProvider), Providers.asDaggerProvider(bluetoothPrinterProvider), Providers.asDaggerProvider(starPrinterProvider), Providers.asDaggerProvider(starPrinterPrefsProvider), Providers.asDaggerProvider(usbPrinterProvider), Providers.asDaggerProvider(eodPrintPrefsProvider), Providers.asDaggerProvider(receiptEscPosFetcherProvider), Providers.asDaggerProvider(receiptRasterFetcherProvider), Providers.asDaggerProvider(menuIngredientsRepositoryProvider), Providers.asDaggerProvider(prepDocketPrefsProvider), Providers.asDaggerProvider(receiptTextModePrefsProvider), Providers.asDaggerProvider(webViewRendererProvider), Providers.asDaggerProvider(printerRelocatorProvider), Providers.asDaggerProvider(statusTrackerProvider), Providers.asDaggerProvider(featureFlagsProvider));
  }

  /**
   * Overload for providers that are already Dagger providers; they pass through unchanged. A new
   * factory is made on each call, unlike PrinterStatusTracker_Factory.create, which returns one
   * shared factory.
   */
  public static EscPosPrinter_Factory create(Provider<Context> appContextProvider,
      Provider<TemplateRepository> templateRepositoryProvider,
      Provider<ReceiptImageRenderer> receiptImageRendererProvider, Provider<ApiService> apiProvider,
      Provider<SunmiInternalPrinter> sunmiInternalPrinterProvider,
      Provider<BluetoothPrinterTransport> bluetoothPrinterProvider,
      Provider<StarXpandTransport> starPrinterProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<UsbPrinterTransport> usbPrinterProvider,
      Provider<EodPrintPreferences> eodPrintPrefsProvider,
      Provider<ReceiptEscPosFetcher> receiptEscPosFetcherProvider,
      Provider<ReceiptRasterFetcher> receiptRasterFetcherProvider,
      Provider<MenuIngredientsRepository> menuIngredientsRepositoryProvider,
      Provider<PrepDocketPreferences> prepDocketPrefsProvider,
      Provider<ReceiptTextModePreferences> receiptTextModePrefsProvider,
      Provider<WebViewReceiptRenderer> webViewRendererProvider,
      Provider<PrinterRelocator> printerRelocatorProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider,
      Provider<FeatureFlagsRepository> featureFlagsProvider) {
    return new EscPosPrinter_Factory(appContextProvider, templateRepositoryProvider, receiptImageRendererProvider, apiProvider, sunmiInternalPrinterProvider, bluetoothPrinterProvider, starPrinterProvider, starPrinterPrefsProvider, usbPrinterProvider, eodPrintPrefsProvider, receiptEscPosFetcherProvider, receiptRasterFetcherProvider, menuIngredientsRepositoryProvider, prepDocketPrefsProvider, receiptTextModePrefsProvider, webViewRendererProvider, printerRelocatorProvider, statusTrackerProvider, featureFlagsProvider);
  }

  /**
   * Builds an EscPosPrinter straight from ready values, bypassing the providers. get() also goes
   * through here, so a change to the EscPosPrinter constructor must be mirrored in this parameter
   * list, in the call below and in the argument list inside get().
   */
  public static EscPosPrinter newInstance(Context appContext,
      TemplateRepository templateRepository, ReceiptImageRenderer receiptImageRenderer,
      ApiService api, SunmiInternalPrinter sunmiInternalPrinter,
      BluetoothPrinterTransport bluetoothPrinter, StarXpandTransport starPrinter,
      StarPrinterPreferences starPrinterPrefs, UsbPrinterTransport usbPrinter,
      EodPrintPreferences eodPrintPrefs, ReceiptEscPosFetcher receiptEscPosFetcher,
      ReceiptRasterFetcher receiptRasterFetcher,
      MenuIngredientsRepository menuIngredientsRepository,
      PrepDocketPreferences prepDocketPrefs, ReceiptTextModePreferences receiptTextModePrefs,
      WebViewReceiptRenderer webViewRenderer, PrinterRelocator printerRelocator,
      PrinterStatusTracker statusTracker, FeatureFlagsRepository featureFlagsRepository) {
    return new EscPosPrinter(appContext, templateRepository, receiptImageRenderer, api, sunmiInternalPrinter, bluetoothPrinter, starPrinter, starPrinterPrefs, usbPrinter, eodPrintPrefs, receiptEscPosFetcher, receiptRasterFetcher, menuIngredientsRepository, prepDocketPrefs, receiptTextModePrefs, webViewRenderer, printerRelocator, statusTracker, featureFlagsRepository);
  }
}
