/*
 * Supplies the KeyModule flag for OrderDetailViewModel. create() hands out one shared factory, and
 * each get() boxes the constant true from KeyModule.provide().
 */
package is.spatula.merchant.feature.orderdetail;

import dagger.internal.Factory;

public final class OrderDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OrderDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OrderDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This initialization-on-demand holder builds the instance once, when create() first touches
   * this class, under JVM class-initialization locking.
   */
  private static final class InstanceHolder {
    static final OrderDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OrderDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
