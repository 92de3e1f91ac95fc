/*
 * Holds PairingViewModel's class name string for the key map, plus an unused field typed with that
 * class.
 */
package is.spatula.merchant.feature.pairing;

public final class PairingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("unused")
  static PairingViewModel keepFieldType = null;

  public static String lazyClassKeyName = "is.spatula.merchant.feature.pairing.PairingViewModel";
}
