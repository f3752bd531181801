/*
 * Registers PushOnboardingViewModel under its class in two maps. BindsModule contributes the view
 * model as a ViewModel, and KeyModule contributes true under the same key, so the key set lists
 * the class as registered.
 */
package ru.selnenor.ui.push;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PushOnboardingViewModel_HiltModules {
  private PushOnboardingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PushOnboardingViewModel.class)
    public abstract ViewModel binds(PushOnboardingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PushOnboardingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
