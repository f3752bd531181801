/*
 * Resolves ChatPrefetchManager at injection time: get() pulls a ChatCoreRuntime from its provider
 * and hands it to the static provideChatPrefetchManager, which asks ChatDatabaseModule for the
 * manager and turns a null into an exception.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.prefetch.ChatPrefetchManager;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies the ChatPrefetchManager held by ChatCoreRuntime.
 */
public final class ChatDatabaseModule_ProvideChatPrefetchManagerFactory implements Factory<ChatPrefetchManager> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideChatPrefetchManagerFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatPrefetchManager get() {
    return provideChatPrefetchManager(runtimeProvider.get());
  }

  /**
   * create and the constructor build the same factory; the static provideChatPrefetchManager can
   * also be called directly with a runtime already in hand, skipping the provider.
   */
  public static ChatDatabaseModule_ProvideChatPrefetchManagerFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideChatPrefetchManagerFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static ChatPrefetchManager provideChatPrefetchManager(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideChatPrefetchManager(runtime));
  }
}
