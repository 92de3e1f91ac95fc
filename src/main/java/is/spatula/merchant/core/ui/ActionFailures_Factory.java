/*
 * Creates ActionFailures objects for injection from the Application and a ProblemCenter, each held
 * as a provider. get resolves both on every call and passes them through newInstance to the
 * constructor.
 */
package is.spatula.merchant.core.ui;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class ActionFailures_Factory implements Factory<ActionFailures> {
  private final Provider<Application> appProvider;

  private final Provider<ProblemCenter> problemsProvider;

  public ActionFailures_Factory(Provider<Application> appProvider,
      Provider<ProblemCenter> problemsProvider) {
    this.appProvider = appProvider;
    this.problemsProvider = problemsProvider;
  }

  @Override
  public ActionFailures get() {
    // The ProblemCenter comes from its provider each time, so whether instances share one
    // ProblemCenter depends on how that provider is bound.
    return newInstance(appProvider.get(), problemsProvider.get());
  }

  public static ActionFailures_Factory create(javax.inject.Provider<Application> appProvider,
      javax.inject.Provider<ProblemCenter> problemsProvider) {
    return new ActionFailures_Factory(Providers.asDaggerProvider(appProvider), Providers.asDaggerProvider(problemsProvider));
  }

  public static ActionFailures_Factory create(Provider<Application> appProvider,
      Provider<ProblemCenter> problemsProvider) {
    return new ActionFailures_Factory(appProvider, problemsProvider);
  }

  /**
   * Lets callers that already hold both values build the object without providers.
   */
  public static ActionFailures newInstance(Application app, ProblemCenter problems) {
    return new ActionFailures(app, problems);
  }
}
