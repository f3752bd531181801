/*
 * Serves the KeyModule flag for ChatDetailViewModel through Factory<Boolean>; get() and the static
 * provide() both delegate to KeyModule.provide().
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

public final class ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class once, on the first create() call, so INSTANCE is created
   * lazily and shared by every caller.
   */
  private static final class InstanceHolder {
    private static final ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
