/*
 * Registers EmojiStatusViewModel in two maps keyed by its class. BindsModule puts the view model
 * in as a ViewModel entry, and KeyModule adds the value true under the same key, so the key marks
 * the class as registered.
 */
package ru.selnenor.ui.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EmojiStatusViewModel_HiltModules {
  private EmojiStatusViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(EmojiStatusViewModel.class)
    public abstract ViewModel binds(EmojiStatusViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EmojiStatusViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
