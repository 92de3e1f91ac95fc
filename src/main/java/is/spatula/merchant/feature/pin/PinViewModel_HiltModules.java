/*
 * Registers PinViewModel with Hilt under a lazy class key in two maps. BindsModule maps the key to
 * the PinViewModel instance as a ViewModel, and KeyModule maps the same key to a constant true, so
 * in that second map only the key's presence carries meaning.
 */
package is.spatula.merchant.feature.pin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PinViewModel_HiltModules {
  private PinViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PinViewModel.class)
    public abstract ViewModel binds(PinViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PinViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
