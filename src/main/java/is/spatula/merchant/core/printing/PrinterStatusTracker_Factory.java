/*
 * Hands Dagger new PrinterStatusTracker objects, which need no dependencies, through one factory
 * instance shared by every create() call.
 */
package is.spatula.merchant.core.printing;

import dagger.internal.Factory;

public final class PrinterStatusTracker_Factory implements Factory<PrinterStatusTracker> {
  @Override
  public PrinterStatusTracker get() {
    return newInstance();
  }

  public static PrinterStatusTracker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PrinterStatusTracker newInstance() {
    return new PrinterStatusTracker();
  }

  /**
   * INSTANCE is created once, when create() first touches this holder class, because the JVM
   * initializes classes lazily.
   */
  private static final class InstanceHolder {
    static final PrinterStatusTracker_Factory INSTANCE = new PrinterStatusTracker_Factory();
  }
}
