/*
 * Builds DeviceHealth objects from an Android Context that a provider resolves each time get() is
 * called. create accepts either a javax.inject or a Dagger provider. newInstance takes the Context
 * directly.
 */
package is.spatula.merchant.core.health;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DeviceHealth_Factory implements Factory<DeviceHealth> {
  private final Provider<Context> contextProvider;

  public DeviceHealth_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceHealth get() {
    // A new DeviceHealth is made on every call, and the Context it receives is whatever the
    // provider returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static DeviceHealth_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new DeviceHealth_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static DeviceHealth_Factory create(Provider<Context> contextProvider) {
    return new DeviceHealth_Factory(contextProvider);
  }

  public static DeviceHealth newInstance(Context context) {
    return new DeviceHealth(context);
  }
}
