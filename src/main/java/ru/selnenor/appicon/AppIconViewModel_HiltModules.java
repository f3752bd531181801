/*
 * Registers AppIconViewModel in Hilt's ViewModel maps. BindsModule maps the class key to the
 * injected instance, typed as ViewModel. KeyModule maps the same @LazyClassKey to true, so both
 * entries sit under one key.
 */
package ru.selnenor.appicon;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppIconViewModel_HiltModules {
  private AppIconViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(value = AppIconViewModel.class)
    public abstract ViewModel binds(AppIconViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(value = AppIconViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
