/*
 * Registers GuardianApprovalsViewModel with Dagger under one lazy class key. BindsModule puts the
 * object into a ViewModel map, and KeyModule puts a true flag into a Boolean map under the same
 * key.
 */
package ru.selnenor.ui.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GuardianApprovalsViewModel_HiltModules {
  private GuardianApprovalsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GuardianApprovalsViewModel.class)
    public abstract ViewModel binds(GuardianApprovalsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GuardianApprovalsViewModel.class)
    public static boolean provide() {
      // Constant value; only the presence of the class key in the map matters.
      return true;
    }
  }
}
