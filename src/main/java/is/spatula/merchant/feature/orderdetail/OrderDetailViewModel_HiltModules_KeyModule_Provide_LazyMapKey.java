/*
 * Holds the fully qualified class name that keys OrderDetailViewModel's true flag entry in the key
 * map.
 */
package is.spatula.merchant.feature.orderdetail;

public final class OrderDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.orderdetail.OrderDetailViewModel";

  static OrderDetailViewModel keepFieldType;
}
