/*
 * Registers PairingViewModel in two class-keyed maps: one binding the class to a ViewModel built
 * through its injectable constructor, and one marking its presence.
 */
package is.spatula.merchant.feature.pairing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PairingViewModel_HiltModules {
  private PairingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public abstract ViewModel binds(PairingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true. The key alone records that PairingViewModel is registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PairingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
