/*
 * Holds the class-name string keying KeyModule's PinViewModel entry; keepFieldType is never
 * assigned, so only its declared type links it to PinViewModel.
 */
package is.spatula.merchant.feature.pin;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PinViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.pin.PinViewModel";

  @SuppressWarnings("rawtypes")
  static PinViewModel keepFieldType = null;
}
