/*
 * Supplies a ChatFolderDao by resolving a ChatCoreRuntime and handing it to the module's
 * provideChatFolderDao. The DAO is therefore reachable only once a runtime can be built.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.dao.ChatFolderDao;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideChatFolderDaoFactory implements Factory<ChatFolderDao> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatFolderDaoFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatFolderDao get() {
    // Each call resolves the runtime again and repeats the module call. This factory adds no
    // caching of the DAO.
    return provideChatFolderDao(runtimeProvider.get());
  }

  public static AppModule_ProvideChatFolderDaoFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatFolderDaoFactory(runtimeProvider);
  }

  public static ChatFolderDao provideChatFolderDao(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatFolderDao(runtime));
  }
}
