/*
 * Creates UsbPrinterTransport objects for injection. Each get call takes an Android Context from
 * the stored provider and passes it to newInstance, which is the plain constructor call.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class UsbPrinterTransport_Factory implements Factory<UsbPrinterTransport> {
  private final Provider<Context> contextProvider;

  public UsbPrinterTransport_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UsbPrinterTransport get() {
    // Nothing is cached, so each call yields a separate transport.
    return newInstance(contextProvider.get());
  }

  public static UsbPrinterTransport_Factory create(javax.inject.Provider<Context> contextProvider) {
    // Converts the javax.inject provider before storing it.
    return new UsbPrinterTransport_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static UsbPrinterTransport_Factory create(Provider<Context> contextProvider) {
    return new UsbPrinterTransport_Factory(contextProvider);
  }

  public static UsbPrinterTransport newInstance(Context context) {
    return new UsbPrinterTransport(context);
  }
}
