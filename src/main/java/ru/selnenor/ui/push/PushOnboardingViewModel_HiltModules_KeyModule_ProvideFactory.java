/*
 * Wraps KeyModule.provide, which returns true, as a Factory of Boolean; create() returns one
 * shared instance that holds no state.
 */
package ru.selnenor.ui.push;

import dagger.internal.Factory;

public final class PushOnboardingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PushOnboardingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PushOnboardingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class once, on first access from create(), so INSTANCE is
   * created lazily and only once.
   */
  private static final class InstanceHolder {
    private static final PushOnboardingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PushOnboardingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
