/*
 * Holds the class name that keys MenuViewModel's true flag entry.
 */
package is.spatula.merchant.feature.menu;

public final class MenuViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.menu.MenuViewModel";

  static MenuViewModel keepFieldType;
}
