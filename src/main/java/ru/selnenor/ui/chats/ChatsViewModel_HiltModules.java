/*
 * Registers ChatsViewModel in two Dagger multibinding maps under the same lazy class key:
 * BindsModule puts the view model into a map of ViewModel, and KeyModule puts a true flag into a
 * map of Boolean.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatsViewModel_HiltModules {
  private ChatsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    public abstract ViewModel binds(ChatsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatsViewModel.class)
    public static boolean provide() {
      // The constant carries no data; the entry exists so that the class key is present in the
      // Boolean map.
      return true;
    }
  }
}
