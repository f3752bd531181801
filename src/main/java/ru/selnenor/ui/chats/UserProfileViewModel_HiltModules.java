/*
 * Registers UserProfileViewModel with Dagger under one lazy class key. BindsModule places the
 * object in a ViewModel map, and KeyModule places a true flag in a Boolean map keyed by the same
 * class.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UserProfileViewModel_HiltModules {
  private UserProfileViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UserProfileViewModel.class)
    public abstract ViewModel binds(UserProfileViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UserProfileViewModel.class)
    public static boolean provide() {
      // Constant value; only the key entry in the Boolean map matters.
      return true;
    }
  }
}
