/*
 * Holds the class name used as MapViewModel's string key in the ViewModel map.
 */
package is.spatula.merchant.feature.map;

public final class MapViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.map.MapViewModel";

  static MapViewModel keepFieldType;
}
