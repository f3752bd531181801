/*
 * Supplies a ChatApi by passing a ChatCoreRuntime, fetched from the injected provider, to the
 * module's provideChatApi. The chat API is therefore built only after the runtime is available.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.api.ChatApi;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideChatApiFactory implements Factory<ChatApi> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatApiFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatApi get() {
    return provideChatApi(runtimeProvider.get());
  }

  public static AppModule_ProvideChatApiFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatApiFactory(runtimeProvider);
  }

  public static ChatApi provideChatApi(ChatCoreRuntime runtime) {
    // A null ChatApi from the module method is turned into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatApi(runtime));
  }
}
