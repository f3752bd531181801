/*
 * Wraps KeyModule.provide as a stateless Dagger factory of Boolean; create always returns the one
 * shared instance.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

public final class ContactInboxViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ContactInboxViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContactInboxViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised only when create first reads INSTANCE, and JVM class
   * initialisation runs once, so exactly one factory exists.
   */
  private static final class InstanceHolder {
    private static final ContactInboxViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactInboxViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
