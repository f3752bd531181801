/*
 * get() fetches a ChatCoreRuntime from its provider and passes it to the static
 * provideChatScrollPositionStore, which delegates to ChatDatabaseModule and checks the result for
 * null; the factory keeps nothing between calls beyond the provider itself.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore;

/**
 * Supplies the ChatScrollPositionStore held by ChatCoreRuntime.
 */
public final class ChatDatabaseModule_ProvideChatScrollPositionStoreFactory implements Factory<ChatScrollPositionStore> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideChatScrollPositionStoreFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatScrollPositionStore get() {
    // The provider is queried on every call, so whether injections share one store depends on the
    // runtime and the binding's scope, not on this factory.
    return provideChatScrollPositionStore(runtimeProvider.get());
  }

  public static ChatDatabaseModule_ProvideChatScrollPositionStoreFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideChatScrollPositionStoreFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static ChatScrollPositionStore provideChatScrollPositionStore(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideChatScrollPositionStore(runtime));
  }
}
