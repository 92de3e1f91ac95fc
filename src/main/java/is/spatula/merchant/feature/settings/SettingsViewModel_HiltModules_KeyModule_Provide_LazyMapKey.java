/*
 * Holds the class-name string that keys KeyModule's SettingsViewModel entry; keepFieldType is
 * never assigned, so only its declared type links it to SettingsViewModel.
 */
package is.spatula.merchant.feature.settings;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.settings.SettingsViewModel";

  @SuppressWarnings("rawtypes")
  static SettingsViewModel keepFieldType = null;
}
