/*
 * Registers PremiumViewModel in two Dagger map multibindings keyed by its class. BindsModule puts
 * the injected view model into a ViewModel map, and KeyModule puts the constant true into a
 * Boolean map.
 */
package ru.selnenor.ui.premium;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PremiumViewModel_HiltModules {
  private PremiumViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PremiumViewModel.class)
    public abstract ViewModel binds(PremiumViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The method is static with no parameters, so Dagger needs neither a module instance nor any
     * dependency to add the entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PremiumViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
