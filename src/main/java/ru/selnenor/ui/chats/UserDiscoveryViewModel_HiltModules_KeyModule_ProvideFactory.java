/*
 * Exposes KeyModule.provide as a stateless Dagger factory of Boolean; create returns one shared
 * instance.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

public final class UserDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static UserDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return UserDiscoveryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created on the first create call, and one-time JVM class initialisation keeps it
   * single.
   */
  private static final class InstanceHolder {
    private static final UserDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new UserDiscoveryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
