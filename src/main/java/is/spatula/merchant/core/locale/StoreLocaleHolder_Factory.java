package is.spatula.merchant.core.locale;

import dagger.internal.Factory;

public final class StoreLocaleHolder_Factory implements Factory<StoreLocaleHolder> {
  @Override
  public StoreLocaleHolder get() {
    return newInstance();
  }

  public static StoreLocaleHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Direct construction with no dependencies, for callers that don't want a factory object.
   */
  public static StoreLocaleHolder newInstance() {
    return new StoreLocaleHolder();
  }

  private static final class InstanceHolder {
    static final StoreLocaleHolder_Factory INSTANCE = new StoreLocaleHolder_Factory();
  }
}
