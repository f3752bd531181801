/*
 * Supplies an OutboxWorker by reading a ChatCoreRuntime from a provider at get() time and passing
 * it to AppModule.provideOutboxWorker, whose result must not be null.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.OutboxWorker;

public final class AppModule_ProvideOutboxWorkerFactory implements Factory<OutboxWorker> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideOutboxWorkerFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public OutboxWorker get() {
    return provideOutboxWorker(runtimeProvider.get());
  }

  /**
   * The static create and provideOutboxWorker methods let a caller either keep a factory bound to
   * a runtime provider or get a worker straight from a runtime it already holds.
   */
  public static AppModule_ProvideOutboxWorkerFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideOutboxWorkerFactory(runtimeProvider);
  }

  public static OutboxWorker provideOutboxWorker(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOutboxWorker(runtime));
  }
}
