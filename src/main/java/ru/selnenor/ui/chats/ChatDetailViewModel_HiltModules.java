/*
 * Registers ChatDetailViewModel in two Dagger map multibindings under its class key: BindsModule
 * maps the injected instance as a ViewModel, and KeyModule maps a Boolean flag.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatDetailViewModel_HiltModules {
  private ChatDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    public abstract ViewModel binds(ChatDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatDetailViewModel.class)
    public static boolean provide() {
      // The value is always true, so the entry is meaningful only through its key.
      return true;
    }
  }
}
