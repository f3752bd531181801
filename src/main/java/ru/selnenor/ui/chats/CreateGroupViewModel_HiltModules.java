/*
 * Registers CreateGroupViewModel with Dagger under one lazy class key. BindsModule places it in a
 * ViewModel map, and KeyModule places a true flag in a Boolean map keyed by the same class.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateGroupViewModel_HiltModules {
  private CreateGroupViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    public abstract ViewModel binds(CreateGroupViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
