/*
 * Registers BotsViewModel in two Dagger map multibindings under its class key: BindsModule maps
 * the injected instance as a ViewModel, and KeyModule maps a Boolean flag.
 */
package ru.selnenor.ui.bots;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BotsViewModel_HiltModules {
  private BotsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BotsViewModel.class)
    public abstract ViewModel binds(BotsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BotsViewModel.class)
    public static boolean provide() {
      // The flag is always true; only its key sets this entry apart.
      return true;
    }
  }
}
