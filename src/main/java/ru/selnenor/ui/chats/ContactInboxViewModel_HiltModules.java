/*
 * Registers ContactInboxViewModel with Dagger under a single lazy class key. BindsModule places
 * the object in a ViewModel map, and KeyModule places a true flag in a Boolean map.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactInboxViewModel_HiltModules {
  private ContactInboxViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ContactInboxViewModel.class)
    public abstract ViewModel binds(ContactInboxViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ContactInboxViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
