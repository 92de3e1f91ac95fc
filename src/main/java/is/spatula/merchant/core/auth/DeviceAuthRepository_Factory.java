/*
 * Builds DeviceAuthRepository objects for the dependency graph and reads the SharedPreferences
 * dependency from a provider only when get() runs, not when the factory is made. The two create
 * overloads differ only in the provider type they accept. newInstance is the one place the
 * constructor is called.
 */
package is.spatula.merchant.core.auth;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DeviceAuthRepository_Factory implements Factory<DeviceAuthRepository> {
  private final Provider<SharedPreferences> prefsProvider;

  public DeviceAuthRepository_Factory(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public DeviceAuthRepository get() {
    // The provider is asked again on every call, so each get() builds a new repository unless the
    // caller keeps the result.
    return newInstance(prefsProvider.get());
  }

  public static DeviceAuthRepository_Factory create(
      javax.inject.Provider<SharedPreferences> prefsProvider) {
    // asDaggerProvider wraps the javax.inject provider, so both overloads store the same Dagger
    // Provider type in the field.
    return new DeviceAuthRepository_Factory(Providers.asDaggerProvider(prefsProvider));
  }

  public static DeviceAuthRepository_Factory create(Provider<SharedPreferences> prefsProvider) {
    return new DeviceAuthRepository_Factory(prefsProvider);
  }

  public static DeviceAuthRepository newInstance(SharedPreferences prefs) {
    return new DeviceAuthRepository(prefs);
  }
}
