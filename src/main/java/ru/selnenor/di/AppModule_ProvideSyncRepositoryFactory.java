/*
 * Provides a SyncRepository by resolving a ChatCoreRuntime on each get() and delegating to
 * AppModule.provideSyncRepository, which must return a non-null value.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.SyncRepository;

public final class AppModule_ProvideSyncRepositoryFactory implements Factory<SyncRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideSyncRepositoryFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public SyncRepository get() {
    // No result is cached between calls.
    return provideSyncRepository(runtimeProvider.get());
  }

  public static AppModule_ProvideSyncRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideSyncRepositoryFactory(runtimeProvider);
  }

  public static SyncRepository provideSyncRepository(ChatCoreRuntime runtime) {
    // The null check throws NullPointerException, so no caller of get() or of this static method
    // ever receives null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSyncRepository(runtime));
  }
}
