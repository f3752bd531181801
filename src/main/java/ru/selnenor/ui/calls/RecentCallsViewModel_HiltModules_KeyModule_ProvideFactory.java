/*
 * Serves the KeyModule flag for RecentCallsViewModel through Factory<Boolean>; get() and the
 * static provide() both delegate to KeyModule.provide().
 */
package ru.selnenor.ui.calls;

import dagger.internal.Factory;

public final class RecentCallsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecentCallsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecentCallsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder once, on the first create() call, so every caller receives the
   * same field-less factory.
   */
  private static final class InstanceHolder {
    private static final RecentCallsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecentCallsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
