/*
 * Binds the ChatWebSocketAuthProvider interface to a ParentChatWebSocketAuthProvider. get()
 * resolves the concrete object and routes it through the module's
 * provideChatWebSocketAuthProvider. The chat runtime factory consumes the resulting interface
 * value.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider;
import ru.selnenor.data.sync.ParentChatWebSocketAuthProvider;

public final class AppModule_ProvideChatWebSocketAuthProviderFactory implements Factory<ChatWebSocketAuthProvider> {
  private final Provider<ParentChatWebSocketAuthProvider> implProvider;

  public AppModule_ProvideChatWebSocketAuthProviderFactory(
      Provider<ParentChatWebSocketAuthProvider> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ChatWebSocketAuthProvider get() {
    // The concrete provider is resolved on each call, so the returned interface value is only as
    // shared as that provider makes it.
    return provideChatWebSocketAuthProvider(implProvider.get());
  }

  public static AppModule_ProvideChatWebSocketAuthProviderFactory create(
      Provider<ParentChatWebSocketAuthProvider> implProvider) {
    return new AppModule_ProvideChatWebSocketAuthProviderFactory(implProvider);
  }

  public static ChatWebSocketAuthProvider provideChatWebSocketAuthProvider(
      ParentChatWebSocketAuthProvider impl) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null
    // rather than an auth provider.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatWebSocketAuthProvider(impl));
  }
}
