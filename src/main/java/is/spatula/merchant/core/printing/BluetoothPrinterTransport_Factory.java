/*
 * Builds BluetoothPrinterTransport objects for Dagger from two providers, one for a Context and
 * one for BtPrintSpeedPreferences. get() takes one value from each provider and hands both to
 * newInstance, which calls the constructor. The two create overloads differ only in whether the
 * providers must first be wrapped as Dagger providers.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.preferences.BtPrintSpeedPreferences;

public final class BluetoothPrinterTransport_Factory implements Factory<BluetoothPrinterTransport> {
  private final Provider<Context> contextProvider;

  private final Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider;

  public BluetoothPrinterTransport_Factory(Provider<Context> contextProvider,
      Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider) {
    this.contextProvider = contextProvider;
    this.btPrintSpeedPrefsProvider = btPrintSpeedPrefsProvider;
  }

  @Override
  public BluetoothPrinterTransport get() {
    // Each call asks both providers again and builds a fresh transport. The context provider is
    // called before the speed preferences because Java evaluates arguments left to right.
    return newInstance(contextProvider.get(), btPrintSpeedPrefsProvider.get());
  }

  public static BluetoothPrinterTransport_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider) {
    return new BluetoothPrinterTransport_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(btPrintSpeedPrefsProvider));
  }

  public static BluetoothPrinterTransport_Factory create(Provider<Context> contextProvider,
      Provider<BtPrintSpeedPreferences> btPrintSpeedPrefsProvider) {
    return new BluetoothPrinterTransport_Factory(contextProvider, btPrintSpeedPrefsProvider);
  }

  public static BluetoothPrinterTransport newInstance(Context context,
      BtPrintSpeedPreferences btPrintSpeedPrefs) {
    return new BluetoothPrinterTransport(context, btPrintSpeedPrefs);
  }
}
