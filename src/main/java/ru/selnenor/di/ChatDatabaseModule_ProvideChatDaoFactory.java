package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies ChatDao from ChatCoreRuntime. The binding is unscoped, so every injection reads the
 * runtime property again.
 */
public final class ChatDatabaseModule_ProvideChatDaoFactory implements Factory<ChatDao> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideChatDaoFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatDao get() {
    return provideChatDao(runtimeProvider.get());
  }

  public static ChatDatabaseModule_ProvideChatDaoFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideChatDaoFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static ChatDao provideChatDao(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideChatDao(runtime));
  }
}
