/*
 * Supplies a ChatRepository obtained from a ChatCoreRuntime. get() resolves the runtime through
 * the injected provider, then calls the module's provideChatRepository with it.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideChatRepositoryFactory implements Factory<ChatRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatRepositoryFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatRepository get() {
    // The runtime provider is called on every get(), and any sharing of the runtime between
    // repositories is decided by that provider.
    return provideChatRepository(runtimeProvider.get());
  }

  public static AppModule_ProvideChatRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatRepositoryFactory(runtimeProvider);
  }

  public static ChatRepository provideChatRepository(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatRepository(runtime));
  }
}
