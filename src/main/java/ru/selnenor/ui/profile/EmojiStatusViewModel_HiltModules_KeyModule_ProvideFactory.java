/*
 * Exposes KeyModule.provide, which returns true, as a Factory of Boolean; create() hands out one
 * shared factory object that holds no state.
 */
package ru.selnenor.ui.profile;

import dagger.internal.Factory;

public final class EmojiStatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EmojiStatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EmojiStatusViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder only when create() first touches it, so INSTANCE is built
   * once, on first use.
   */
  private static final class InstanceHolder {
    private static final EmojiStatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EmojiStatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
