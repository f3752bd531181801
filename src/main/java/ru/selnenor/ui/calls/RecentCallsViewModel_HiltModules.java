/*
 * Registers RecentCallsViewModel in two Dagger map multibindings keyed by its class: BindsModule
 * contributes the injected instance as a ViewModel, and KeyModule contributes a Boolean flag.
 */
package ru.selnenor.ui.calls;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecentCallsViewModel_HiltModules {
  private RecentCallsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecentCallsViewModel.class)
    public abstract ViewModel binds(RecentCallsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecentCallsViewModel.class)
    public static boolean provide() {
      // Always true, so the entry carries meaning only through its key being present.
      return true;
    }
  }
}
