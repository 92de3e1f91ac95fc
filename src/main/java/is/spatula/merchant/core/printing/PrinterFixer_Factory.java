/*
 * Supplies PrinterFixer objects to Dagger from seven providers: Context, ApiService,
 * EscPosPrinter, PrinterRelocator, PrinterStatusTracker, PrintRetryQueue and
 * StarPrinterPreferences. get() resolves them in that order and forwards the values to
 * newInstance, the only caller of the constructor. Several of these types also depend on each
 * other: PrintRetryQueue needs an EscPosPrinter and a tracker, and EscPosPrinter needs a relocator
 * and a tracker. Building one fixer can therefore request an EscPosPrinter both directly and
 * through the retry queue.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.preferences.StarPrinterPreferences;

public final class PrinterFixer_Factory implements Factory<PrinterFixer> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiService> apiProvider;

  /**
   * This printer is used directly, and another comes inside the PrintRetryQueue passed below. With
   * unscoped bindings Dagger would supply two distinct printers here.
   */
  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<PrinterRelocator> relocatorProvider;

  private final Provider<PrinterStatusTracker> statusTrackerProvider;

  private final Provider<PrintRetryQueue> retryQueueProvider;

  private final Provider<StarPrinterPreferences> starPrinterPrefsProvider;

  /**
   * Keeps the seven providers without calling them; nothing is built until get().
   */
  public PrinterFixer_Factory(Provider<Context> contextProvider, Provider<ApiService> apiProvider,
      Provider<EscPosPrinter> escPosPrinterProvider, Provider<PrinterRelocator> relocatorProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider,
      Provider<PrintRetryQueue> retryQueueProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.relocatorProvider = relocatorProvider;
    this.statusTrackerProvider = statusTrackerProvider;
    this.retryQueueProvider = retryQueueProvider;
    this.starPrinterPrefsProvider = starPrinterPrefsProvider;
  }

  @Override
  public PrinterFixer get() {
    // Provider calls run in the order context, api, printer, relocator, tracker, retry queue, star
    // prefs. An exception from any of them stops the rest, and no PrinterFixer is returned.
    return newInstance(contextProvider.get(), apiProvider.get(), escPosPrinterProvider.get(), relocatorProvider.get(), statusTrackerProvider.get(), retryQueueProvider.get(), starPrinterPrefsProvider.get());
  }

  public static PrinterFixer_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<PrinterRelocator> relocatorProvider,
      javax.inject.Provider<PrinterStatusTracker> statusTrackerProvider,
      javax.inject.Provider<PrintRetryQueue> retryQueueProvider,
      javax.inject.Provider<StarPrinterPreferences> starPrinterPrefsProvider) {
    // Each javax.inject provider is wrapped with Providers.asDaggerProvider in parameter order, so
    // each argument's position must match the constructor above.
    return new PrinterFixer_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(relocatorProvider), Providers.asDaggerProvider(statusTrackerProvider), Providers.asDaggerProvider(retryQueueProvider), Providers.asDaggerProvider(starPrinterPrefsProvider));
  }

  public static PrinterFixer_Factory create(Provider<Context> contextProvider,
      Provider<ApiService> apiProvider, Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<PrinterRelocator> relocatorProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider,
      Provider<PrintRetryQueue> retryQueueProvider,
      Provider<StarPrinterPreferences> starPrinterPrefsProvider) {
    return new PrinterFixer_Factory(contextProvider, apiProvider, escPosPrinterProvider, relocatorProvider, statusTrackerProvider, retryQueueProvider, starPrinterPrefsProvider);
  }

  /**
   * Builds a PrinterFixer from ready values without any providers; the argument order here must
   * match the PrinterFixer constructor.
   */
  public static PrinterFixer newInstance(Context context, ApiService api,
      EscPosPrinter escPosPrinter, PrinterRelocator relocator, PrinterStatusTracker statusTracker,
      PrintRetryQueue retryQueue, StarPrinterPreferences starPrinterPrefs) {
    return new PrinterFixer(context, api, escPosPrinter, relocator, statusTracker, retryQueue, starPrinterPrefs);
  }
}
