/*
 * Adapts KeyModule.provide into a stateless Dagger factory of Boolean; create hands back one
 * shared instance every time.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

public final class ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ForwardPickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built only when create first reads it, and one-time JVM class initialisation keeps
   * it unique.
   */
  private static final class InstanceHolder {
    private static final ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
