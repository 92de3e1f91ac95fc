/*
 * Gives Dagger MarketplaceTicketPrinter objects built from an ApiService, an EscPosPrinter and an
 * AutoPrintDedupStore. get() fetches one value from each provider and passes them to newInstance,
 * the only place the constructor is called.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.network.ApiService;
import is.spatula.merchant.core.preferences.AutoPrintDedupStore;

public final class MarketplaceTicketPrinter_Factory implements Factory<MarketplaceTicketPrinter> {
  private final Provider<ApiService> apiProvider;

  /**
   * MarketplaceTicketPrinter depends on EscPosPrinter, so resolving it through get() also runs
   * whatever this provider does. When that provider is EscPosPrinter_Factory, this means pulling
   * all nineteen of its dependencies.
   */
  private final Provider<EscPosPrinter> escPosPrinterProvider;

  private final Provider<AutoPrintDedupStore> autoPrintDedupProvider;

  public MarketplaceTicketPrinter_Factory(Provider<ApiService> apiProvider,
      Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<AutoPrintDedupStore> autoPrintDedupProvider) {
    this.apiProvider = apiProvider;
    this.escPosPrinterProvider = escPosPrinterProvider;
    this.autoPrintDedupProvider = autoPrintDedupProvider;
  }

  @Override
  public MarketplaceTicketPrinter get() {
    // Providers are read in the order api, printer, dedup store, and a new
    // MarketplaceTicketPrinter comes back on each call.
    return newInstance(apiProvider.get(), escPosPrinterProvider.get(), autoPrintDedupProvider.get());
  }

  public static MarketplaceTicketPrinter_Factory create(
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<EscPosPrinter> escPosPrinterProvider,
      javax.inject.Provider<AutoPrintDedupStore> autoPrintDedupProvider) {
    return new MarketplaceTicketPrinter_Factory(Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(escPosPrinterProvider), Providers.asDaggerProvider(autoPrintDedupProvider));
  }

  public static MarketplaceTicketPrinter_Factory create(Provider<ApiService> apiProvider,
      Provider<EscPosPrinter> escPosPrinterProvider,
      Provider<AutoPrintDedupStore> autoPrintDedupProvider) {
    // Dagger providers go in unchanged; the javax.inject overload above wraps them first.
    return new MarketplaceTicketPrinter_Factory(apiProvider, escPosPrinterProvider, autoPrintDedupProvider);
  }

  public static MarketplaceTicketPrinter newInstance(ApiService api, EscPosPrinter escPosPrinter,
      AutoPrintDedupStore autoPrintDedup) {
    return new MarketplaceTicketPrinter(api, escPosPrinter, autoPrintDedup);
  }
}
