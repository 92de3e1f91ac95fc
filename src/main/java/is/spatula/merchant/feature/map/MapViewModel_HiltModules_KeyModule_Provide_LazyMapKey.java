/*
 * Holds the class name that keys MapViewModel's KeyModule flag entry, matching the ViewModel map
 * key.
 */
package is.spatula.merchant.feature.map;

public final class MapViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.map.MapViewModel";

  static MapViewModel keepFieldType;
}
