/*
 * Registers BookingsViewModel in two class-keyed maps. BindsModule adds it to the map of ViewModel
 * bindings, and KeyModule adds a true entry under the same key so that the class also appears in a
 * map of booleans.
 */
package is.spatula.merchant.feature.bookings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BookingsViewModel_HiltModules {
  /**
   * Holds only nested modules, so it is never instantiated.
   */
  private BookingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BookingsViewModel.class)
    public abstract ViewModel binds(BookingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BookingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
