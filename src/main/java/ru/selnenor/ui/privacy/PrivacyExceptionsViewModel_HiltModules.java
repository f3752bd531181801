/*
 * Registers PrivacyExceptionsViewModel in two Dagger map multibindings under its class key.
 * BindsModule contributes the injected view model as a ViewModel entry, and KeyModule contributes
 * the constant true as a Boolean entry.
 */
package ru.selnenor.ui.privacy;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrivacyExceptionsViewModel_HiltModules {
  private PrivacyExceptionsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PrivacyExceptionsViewModel.class)
    public abstract ViewModel binds(PrivacyExceptionsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The method is static, so the entry is provided without creating a KeyModule.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PrivacyExceptionsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
