/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. create() always returns one shared instance,
 * and get() boxes the constant true that the module returns.
 */
package ru.selnenor.appicon;

import dagger.internal.Factory;

public final class AppIconViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AppIconViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppIconViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder class is initialized on the first call to create(), so the JVM's
   * class-initialization rules create INSTANCE once, without explicit locking.
   */
  private static final class InstanceHolder {
    private static final AppIconViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppIconViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
