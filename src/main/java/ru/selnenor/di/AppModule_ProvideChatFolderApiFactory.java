/*
 * Supplies a ChatFolderApi derived from a ChatCoreRuntime. get() resolves the runtime through its
 * provider and lets the module's provideChatFolderApi extract the folder API from it.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.folder.ChatFolderApi;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideChatFolderApiFactory implements Factory<ChatFolderApi> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatFolderApiFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatFolderApi get() {
    return provideChatFolderApi(runtimeProvider.get());
  }

  public static AppModule_ProvideChatFolderApiFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatFolderApiFactory(runtimeProvider);
  }

  public static ChatFolderApi provideChatFolderApi(ChatCoreRuntime runtime) {
    // checkNotNullFromProvides turns a null folder API from the module method into an immediate
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatFolderApi(runtime));
  }
}
