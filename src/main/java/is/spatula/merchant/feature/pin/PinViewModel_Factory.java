/*
 * Builds PinViewModel objects for Dagger by holding one provider per constructor dependency and
 * resolving them only when get() runs. The create overloads wrap providers into a factory, get()
 * pulls a value from each provider and passes them to newInstance, and newInstance calls the
 * PinViewModel constructor. Each get() call yields a new PinViewModel, while whether its
 * dependencies are shared depends on how those providers are bound.
 */
package is.spatula.merchant.feature.pin;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import is.spatula.merchant.core.auth.DeviceAuthRepository;
import is.spatula.merchant.core.auth.StaffPinRepository;
import is.spatula.merchant.core.network.ApiService;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PinViewModel_Factory implements Factory<PinViewModel> {
  // The five providers are stored but not called, so building the factory fetches no dependency,
  // and every get() asks each provider again.
  private final Provider<Application> appProvider;

  private final Provider<ApiService> apiProvider;

  private final Provider<DeviceAuthRepository> deviceAuthProvider;

  private final Provider<StaffPinRepository> staffPinProvider;

  private final Provider<InactivityTracker> inactivityTrackerProvider;

  public PinViewModel_Factory(Provider<Application> appProvider, Provider<ApiService> apiProvider,
      Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<StaffPinRepository> staffPinProvider,
      Provider<InactivityTracker> inactivityTrackerProvider) {
    this.appProvider = appProvider;
    this.apiProvider = apiProvider;
    this.deviceAuthProvider = deviceAuthProvider;
    this.staffPinProvider = staffPinProvider;
    this.inactivityTrackerProvider = inactivityTrackerProvider;
  }

  @Override
  public PinViewModel get() {
    // Java evaluates these arguments left to right, so the providers run in the order listed; if
    // one throws, the later ones are skipped and no view model is built.
    return newInstance(appProvider.get(), apiProvider.get(), deviceAuthProvider.get(), staffPinProvider.get(), inactivityTrackerProvider.get());
  }

  public static PinViewModel_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ApiService> apiProvider,
      javax.inject.Provider<DeviceAuthRepository> deviceAuthProvider,
      javax.inject.Provider<StaffPinRepository> staffPinProvider,
      javax.inject.Provider<InactivityTracker> inactivityTrackerProvider) {
    // Accepts javax.inject providers and adapts each with Providers.asDaggerProvider, because the
    // constructor only takes Dagger's Provider type.
    return new PinViewModel_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(apiProvider), Providers.asDaggerProvider(deviceAuthProvider), Providers.asDaggerProvider(staffPinProvider), Providers.asDaggerProvider(inactivityTrackerProvider));
  }

  public static PinViewModel_Factory create(Provider<Application> appProvider,
      Provider<ApiService> apiProvider, Provider<DeviceAuthRepository> deviceAuthProvider,
      Provider<StaffPinRepository> staffPinProvider,
      Provider<InactivityTracker> inactivityTrackerProvider) {
    return new PinViewModel_Factory(appProvider, apiProvider, deviceAuthProvider, staffPinProvider, inactivityTrackerProvider);
  }

  // Builds a PinViewModel from dependencies that are already resolved, and its parameter order
  // mirrors the PinViewModel constructor.
  public static PinViewModel newInstance(Application app, ApiService api,
      DeviceAuthRepository deviceAuth, StaffPinRepository staffPin,
      InactivityTracker inactivityTracker) {
    return new PinViewModel(app, api, deviceAuth, staffPin, inactivityTracker);
  }
}
