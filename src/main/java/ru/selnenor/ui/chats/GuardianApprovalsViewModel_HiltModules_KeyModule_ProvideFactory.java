/*
 * Turns KeyModule.provide into a stateless Dagger factory of Boolean; create always returns the
 * same instance.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

public final class GuardianApprovalsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GuardianApprovalsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GuardianApprovalsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder defers building INSTANCE until create first uses it, and JVM class initialisation
   * guarantees that happens once, even across threads.
   */
  private static final class InstanceHolder {
    private static final GuardianApprovalsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GuardianApprovalsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
