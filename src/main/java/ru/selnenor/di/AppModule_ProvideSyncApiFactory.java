/*
 * Makes a SyncApi available by getting the ChatCoreRuntime from its provider and passing it to
 * AppModule.provideSyncApi, with the result checked for null.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.SyncApi;

public final class AppModule_ProvideSyncApiFactory implements Factory<SyncApi> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideSyncApiFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public SyncApi get() {
    return provideSyncApi(runtimeProvider.get());
  }

  /**
   * Either wrap a runtime provider with create for later get() calls, or call provideSyncApi
   * directly with a runtime already in hand.
   */
  public static AppModule_ProvideSyncApiFactory create(Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideSyncApiFactory(runtimeProvider);
  }

  public static SyncApi provideSyncApi(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSyncApi(runtime));
  }
}
