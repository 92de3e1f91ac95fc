/*
 * Creates StarXpandTransport objects for injection from an Android Context, which is taken from
 * the stored provider each time get runs. newInstance is the bare constructor call that get uses,
 * and callers that already hold a Context can also call it.
 */
package is.spatula.merchant.core.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class StarXpandTransport_Factory implements Factory<StarXpandTransport> {
  private final Provider<Context> contextProvider;

  public StarXpandTransport_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StarXpandTransport get() {
    // Returns a fresh transport on every call, because this class keeps no instance.
    return newInstance(contextProvider.get());
  }

  public static StarXpandTransport_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new StarXpandTransport_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static StarXpandTransport_Factory create(Provider<Context> contextProvider) {
    return new StarXpandTransport_Factory(contextProvider);
  }

  public static StarXpandTransport newInstance(Context context) {
    return new StarXpandTransport(context);
  }
}
