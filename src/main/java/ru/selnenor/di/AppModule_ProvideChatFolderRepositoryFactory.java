/*
 * Supplies a ChatFolderRepository. get() obtains a ChatCoreRuntime from the injected provider and
 * passes it to the module's provideChatFolderRepository, whose result is null-checked before it is
 * returned to the graph.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.folder.ChatFolderRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideChatFolderRepositoryFactory implements Factory<ChatFolderRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatFolderRepositoryFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatFolderRepository get() {
    // Nothing is cached between calls: each get() goes through the runtime provider and then the
    // module method again.
    return provideChatFolderRepository(runtimeProvider.get());
  }

  public static AppModule_ProvideChatFolderRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatFolderRepositoryFactory(runtimeProvider);
  }

  public static ChatFolderRepository provideChatFolderRepository(ChatCoreRuntime runtime) {
    // A null repository from the module becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatFolderRepository(runtime));
  }
}
