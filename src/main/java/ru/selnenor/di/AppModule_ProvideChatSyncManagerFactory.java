/*
 * Supplies a ChatSyncManager. get() resolves a ChatCoreRuntime and passes it to the module's
 * provideChatSyncManager, and the null-checked result becomes the sync manager seen by dependents.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.ChatSyncManager;

public final class AppModule_ProvideChatSyncManagerFactory implements Factory<ChatSyncManager> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatSyncManagerFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatSyncManager get() {
    // Resolving the runtime first means a failure while building the runtime surfaces here, before
    // the module method runs.
    return provideChatSyncManager(runtimeProvider.get());
  }

  public static AppModule_ProvideChatSyncManagerFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatSyncManagerFactory(runtimeProvider);
  }

  public static ChatSyncManager provideChatSyncManager(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatSyncManager(runtime));
  }
}
