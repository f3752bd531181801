/*
 * Binds the ChatBaseUrlProvider interface to a ParentChatBaseUrlProvider. get() resolves the
 * concrete object and passes it through the module's provideChatBaseUrlProvider, and the interface
 * type is what dependents such as the chat runtime factory receive.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.sync.ChatBaseUrlProvider;
import ru.selnenor.data.sync.ParentChatBaseUrlProvider;

public final class AppModule_ProvideChatBaseUrlProviderFactory implements Factory<ChatBaseUrlProvider> {
  private final Provider<ParentChatBaseUrlProvider> implProvider;

  public AppModule_ProvideChatBaseUrlProviderFactory(
      Provider<ParentChatBaseUrlProvider> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ChatBaseUrlProvider get() {
    // The concrete implementation is fetched from its own provider each time, so how often it is
    // reused depends on how that provider is scoped.
    return provideChatBaseUrlProvider(implProvider.get());
  }

  public static AppModule_ProvideChatBaseUrlProviderFactory create(
      Provider<ParentChatBaseUrlProvider> implProvider) {
    return new AppModule_ProvideChatBaseUrlProviderFactory(implProvider);
  }

  public static ChatBaseUrlProvider provideChatBaseUrlProvider(ParentChatBaseUrlProvider impl) {
    // The module method's return value is null-checked before it is exposed as the interface type.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatBaseUrlProvider(impl));
  }
}
