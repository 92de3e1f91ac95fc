/*
 * Records OrdersViewModel's fully qualified name for the lazy class key. The string must follow
 * any rename or package move.
 */
package is.spatula.merchant.feature.orders;

public final class OrdersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("unused")
  static OrdersViewModel keepFieldType = null;

  public static String lazyClassKeyName = "is.spatula.merchant.feature.orders.OrdersViewModel";
}
