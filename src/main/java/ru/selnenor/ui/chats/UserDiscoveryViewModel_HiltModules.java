/*
 * Registers UserDiscoveryViewModel with Dagger under one lazy class key. BindsModule adds the
 * object to a ViewModel map, and KeyModule adds a true flag to a Boolean map under the same key.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UserDiscoveryViewModel_HiltModules {
  private UserDiscoveryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UserDiscoveryViewModel.class)
    public abstract ViewModel binds(UserDiscoveryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UserDiscoveryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
