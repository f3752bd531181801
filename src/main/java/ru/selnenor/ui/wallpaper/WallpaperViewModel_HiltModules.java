/*
 * Declares two Dagger modules that register WallpaperViewModel in maps keyed lazily by its class:
 * KeyModule contributes a true flag under that key, while BindsModule contributes the injected
 * instance typed as ViewModel.
 */
package ru.selnenor.ui.wallpaper;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WallpaperViewModel_HiltModules {
  private WallpaperViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WallpaperViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WallpaperViewModel.class)
    public abstract ViewModel binds(WallpaperViewModel vm);
  }
}
