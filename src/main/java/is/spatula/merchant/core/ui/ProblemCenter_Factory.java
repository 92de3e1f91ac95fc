/*
 * Creates ProblemCenter objects with no dependencies and hands out one shared factory through a
 * lazily initialised holder.
 */
package is.spatula.merchant.core.ui;

import dagger.internal.Factory;

public final class ProblemCenter_Factory implements Factory<ProblemCenter> {
  @Override
  public ProblemCenter get() {
    // Builds a new ProblemCenter on every call.
    return newInstance();
  }

  public static ProblemCenter_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ProblemCenter newInstance() {
    return new ProblemCenter();
  }

  private static final class InstanceHolder {
    static final ProblemCenter_Factory INSTANCE = new ProblemCenter_Factory();
  }
}
