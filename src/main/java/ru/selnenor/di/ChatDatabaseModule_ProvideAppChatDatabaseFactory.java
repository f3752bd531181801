/*
 * Bridges the dependency graph to the chat database: get() asks the runtime provider for a
 * ChatCoreRuntime and passes it to the static provideAppChatDatabase, which delegates to
 * ChatDatabaseModule and rejects a null result.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.AppChatDatabase;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies the AppChatDatabase that ChatCoreRuntime opened. This factory opens nothing itself.
 */
public final class ChatDatabaseModule_ProvideAppChatDatabaseFactory implements Factory<AppChatDatabase> {
  /**
   * Only the provider is stored, not the runtime itself, so the runtime is resolved at each get()
   * rather than when the factory is built.
   */
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideAppChatDatabaseFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public AppChatDatabase get() {
    return provideAppChatDatabase(runtimeProvider.get());
  }

  public static ChatDatabaseModule_ProvideAppChatDatabaseFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideAppChatDatabaseFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static AppChatDatabase provideAppChatDatabase(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideAppChatDatabase(runtime));
  }
}
