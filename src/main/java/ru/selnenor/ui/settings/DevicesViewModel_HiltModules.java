/*
 * Registers DevicesViewModel under its class in two maps. BindsModule contributes the view model
 * as a ViewModel entry, and KeyModule contributes true under the same key, marking the class as
 * registered.
 */
package ru.selnenor.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DevicesViewModel_HiltModules {
  private DevicesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DevicesViewModel.class)
    public abstract ViewModel binds(DevicesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DevicesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
