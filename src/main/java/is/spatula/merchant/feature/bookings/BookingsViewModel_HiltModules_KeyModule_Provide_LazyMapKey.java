/*
 * Holds the class-name key for the KeyModule entry; it matches both the BindsModule key string and
 * the BookingsViewModel class name.
 */
package is.spatula.merchant.feature.bookings;

public final class BookingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "is.spatula.merchant.feature.bookings.BookingsViewModel";

  static BookingsViewModel keepFieldType;
}
