/*
 * Supplies PrinterRelocator objects to Dagger from providers for Context, ApiService,
 * StarPrinterPreferences and PrinterStatusTracker. get() pulls each value in that order and passes
 * them to newInstance, which calls the constructor. PrinterRelocator is in turn a dependency of
 * both EscPosPrinter_Factory and PrinterFixer_Factory, so any change to its constructor reaches
 * those factories' graphs too.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.preferences.StarPrinterPreferences;

public final class PrinterRelocator_Factory implements Factory<PrinterRelocator> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  /**
   * StarPrinterPreferences is also a constructor argument of EscPosPrinter and PrinterFixer, so
   * the relocator shares this dependency type with them.
   */
  private final Provider<StarPrinterPreferences> starPrinterPrefsProvider;

  private final Provider<PrinterStatusTracker> statusTrackerProvider;

  public PrinterRelocator_Factory(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.starPrinterPrefsProvider = starPrinterPrefsProvider;
    this.statusTrackerProvider = statusTrackerProvider;
  }

  @Override
  public PrinterRelocator get() {
    // Returns a new PrinterRelocator on every call. The four providers are asked again each time,
    // and this factory caches no value.
    return newInstance(contextProvider.get(), apiProvider.get(), starPrinterPrefsProvider.get(), statusTrackerProvider.get());
  }

  public static PrinterRelocator_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      javax.inject.Provider<PrinterStatusTracker> statusTrackerProvider) {
    return new PrinterRelocator_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(starPrinterPrefsProvider), Providers.asDaggerProvider(statusTrackerProvider));
  }

  public static PrinterRelocator_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider) {
    return new PrinterRelocator_Factory(contextProvider, apiProvider, starPrinterPrefsProvider, statusTrackerProvider);
  }

  /**
   * Direct construction from ready values; get() uses it, and it also works without any providers.
   */
  public static PrinterRelocator newInstance(Context context, ApiService api,
      StarPrinterPreferences starPrinterPrefs, PrinterStatusTracker statusTracker) {
    return new PrinterRelocator(context, api, starPrinterPrefs, statusTracker);
  }
}
