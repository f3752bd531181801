/*
 * Registers ContactsViewModel with Dagger under one lazy class key: BindsModule puts it into a
 * ViewModel map, and KeyModule adds a true flag for the same key.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactsViewModel_HiltModules {
  private ContactsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContactsViewModel.class)
    public abstract ViewModel binds(ContactsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactsViewModel.class)
    public static boolean provide() {
      // The value is fixed; only the key entry in the Boolean map matters.
      return true;
    }
  }
}
