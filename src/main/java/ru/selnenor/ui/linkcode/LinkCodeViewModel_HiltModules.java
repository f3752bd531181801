/*
 * Registers LinkCodeViewModel in two Dagger map multibindings keyed by its class. BindsModule maps
 * the injected instance into a ViewModel map, and KeyModule maps the constant true into a Boolean
 * map.
 */
package ru.selnenor.ui.linkcode;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LinkCodeViewModel_HiltModules {
  private LinkCodeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This abstract binding reuses LinkCodeViewModel's own binding as the map value, so there is
     * no body to call.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LinkCodeViewModel.class)
    public abstract ViewModel binds(LinkCodeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The method is static and takes no parameters, so its map entry needs no module instance and
     * no dependencies.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LinkCodeViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
