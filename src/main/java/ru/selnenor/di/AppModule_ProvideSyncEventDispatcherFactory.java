/*
 * Supplies a SyncEventDispatcher: on get() the ChatCoreRuntime is fetched through the stored
 * provider and AppModule.provideSyncEventDispatcher maps it to the dispatcher.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.SyncEventDispatcher;

public final class AppModule_ProvideSyncEventDispatcherFactory implements Factory<SyncEventDispatcher> {
  /**
   * Kept as a provider so the runtime is fetched only when a dispatcher is requested, not when
   * this factory is created.
   */
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideSyncEventDispatcherFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public SyncEventDispatcher get() {
    return provideSyncEventDispatcher(runtimeProvider.get());
  }

  public static AppModule_ProvideSyncEventDispatcherFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideSyncEventDispatcherFactory(runtimeProvider);
  }

  public static SyncEventDispatcher provideSyncEventDispatcher(ChatCoreRuntime runtime) {
    // Throws if the module returns a null dispatcher.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSyncEventDispatcher(runtime));
  }
}
