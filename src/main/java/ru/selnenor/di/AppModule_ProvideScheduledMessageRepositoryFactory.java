/*
 * Obtains a ScheduledMessageRepository by looking up a ChatCoreRuntime through its provider on
 * each get() and calling AppModule.provideScheduledMessageRepository with it.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository;

public final class AppModule_ProvideScheduledMessageRepositoryFactory implements Factory<ScheduledMessageRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideScheduledMessageRepositoryFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ScheduledMessageRepository get() {
    // Every call repeats the runtime lookup and the module call; any reuse of a single repository
    // has to come from the provider binding or from the module.
    return provideScheduledMessageRepository(runtimeProvider.get());
  }

  public static AppModule_ProvideScheduledMessageRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideScheduledMessageRepositoryFactory(runtimeProvider);
  }

  public static ScheduledMessageRepository provideScheduledMessageRepository(
      ChatCoreRuntime runtime) {
    // A null from the module becomes a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideScheduledMessageRepository(runtime));
  }
}
