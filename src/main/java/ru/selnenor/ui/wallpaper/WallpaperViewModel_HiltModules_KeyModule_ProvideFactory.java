/*
 * Exposes KeyModule's boolean as a Factory: get() calls the static provide(), which forwards to
 * KeyModule.provide(), so every path yields true.
 */
package ru.selnenor.ui.wallpaper;

import dagger.internal.Factory;

public final class WallpaperViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WallpaperViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WallpaperViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder only when create() first reads INSTANCE, so each create()
   * returns that same single instance.
   */
  private static final class InstanceHolder {
    private static final WallpaperViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WallpaperViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
