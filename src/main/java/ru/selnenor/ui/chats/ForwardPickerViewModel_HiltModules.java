/*
 * Registers ForwardPickerViewModel with Dagger under one lazy class key. BindsModule maps the
 * class to the view model object, and KeyModule maps the same key to true in a Boolean map.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ForwardPickerViewModel_HiltModules {
  private ForwardPickerViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    public abstract ViewModel binds(ForwardPickerViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
