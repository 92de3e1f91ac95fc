/*
 * Holds MainViewModel's fully qualified name, used as BindsModule's lazy map key.
 */
package is.spatula.merchant.feature.main;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "is.spatula.merchant.feature.main.MainViewModel";
}
