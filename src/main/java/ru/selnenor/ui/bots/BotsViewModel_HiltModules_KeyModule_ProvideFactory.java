/*
 * Serves the KeyModule flag for BotsViewModel through Factory<Boolean>; get() and the static
 * provide() both delegate to KeyModule.provide().
 */
package ru.selnenor.ui.bots;

import dagger.internal.Factory;

public final class BotsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BotsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BotsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class once, on the first create() call, so INSTANCE is built
   * lazily and every caller shares the same field-less factory.
   */
  private static final class InstanceHolder {
    private static final BotsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BotsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
