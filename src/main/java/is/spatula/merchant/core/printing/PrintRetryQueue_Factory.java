/*
 * Builds PrintRetryQueue objects for Dagger from an EscPosPrinter provider and a
 * PrinterStatusTracker provider. get() asks the printer provider first and the tracker second,
 * then constructs through newInstance. Both create overloads end in the same constructor; one
 * wraps javax.inject providers first.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PrintRetryQueue_Factory implements Factory<PrintRetryQueue> {
  /**
   * EscPosPrinter itself takes a PrinterStatusTracker, so the queue and its printer each receive a
   * tracker from separate provider calls. They are the same object only if the component scopes
   * the tracker binding.
   */
  private final Provider<EscPosPrinter> printerProvider;

  private final Provider<PrinterStatusTracker> statusTrackerProvider;

  public PrintRetryQueue_Factory(Provider<EscPosPrinter> printerProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider) {
    this.printerProvider = printerProvider;
    this.statusTrackerProvider = statusTrackerProvider;
  }

  @Override
  public PrintRetryQueue get() {
    return newInstance(printerProvider.get(), statusTrackerProvider.get());
  }

  public static PrintRetryQueue_Factory create(javax.inject.Provider<EscPosPrinter> printerProvider,
      javax.inject.Provider<PrinterStatusTracker> statusTrackerProvider) {
    return new PrintRetryQueue_Factory(Providers.asDaggerProvider(printerProvider), Providers.asDaggerProvider(statusTrackerProvider));
  }

  public static PrintRetryQueue_Factory create(Provider<EscPosPrinter> printerProvider,
      Provider<PrinterStatusTracker> statusTrackerProvider) {
    return new PrintRetryQueue_Factory(printerProvider, statusTrackerProvider);
  }

  public static PrintRetryQueue newInstance(EscPosPrinter printer,
      PrinterStatusTracker statusTracker) {
    return new PrintRetryQueue(printer, statusTracker);
  }
}
