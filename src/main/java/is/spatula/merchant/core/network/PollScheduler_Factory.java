/*
 * Creates PollScheduler objects with no dependencies through one shared factory, and get() builds
 * a new scheduler each time.
 */
package is.spatula.merchant.core.network;

import dagger.internal.Factory;

public final class PollScheduler_Factory implements Factory<PollScheduler> {
  @Override
  public PollScheduler get() {
    return newInstance();
  }

  public static PollScheduler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PollScheduler newInstance() {
    return new PollScheduler();
  }

  /**
   * The JVM initializes this class once, when create() first reads INSTANCE, which makes the
   * factory on demand.
   */
  private static final class InstanceHolder {
    static final PollScheduler_Factory INSTANCE = new PollScheduler_Factory();
  }
}
