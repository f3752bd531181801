/*
 * Builds a CallHistoryRepository from three dependencies: a CallApi, a ChatCoreRuntime and a
 * LogCollector. get() resolves each through its own provider and passes all three to the module's
 * provideCallHistoryRepository. The static create and provide methods let callers either wire
 * providers once or build a repository from values they already hold.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.data.api.CallApi;
import ru.selnenor.data.calls.CallHistoryRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppModule_ProvideCallHistoryRepositoryFactory implements Factory<CallHistoryRepository> {
  private final Provider<CallApi> callApiProvider;

  private final Provider<ChatCoreRuntime> runtimeProvider;

  private final Provider<LogCollector> logProvider;

  public AppModule_ProvideCallHistoryRepositoryFactory(Provider<CallApi> callApiProvider,
      Provider<ChatCoreRuntime> runtimeProvider, Provider<LogCollector> logProvider) {
    this.callApiProvider = callApiProvider;
    this.runtimeProvider = runtimeProvider;
    this.logProvider = logProvider;
  }

  @Override
  public CallHistoryRepository get() {
    // Each get() resolves the providers left to right (call API, runtime, log) and then calls the
    // module method, so a failure in an earlier provider stops the later ones from being asked.
    return provideCallHistoryRepository(callApiProvider.get(), runtimeProvider.get(), logProvider.get());
  }

  public static AppModule_ProvideCallHistoryRepositoryFactory create(
      Provider<CallApi> callApiProvider, Provider<ChatCoreRuntime> runtimeProvider,
      Provider<LogCollector> logProvider) {
    return new AppModule_ProvideCallHistoryRepositoryFactory(callApiProvider, runtimeProvider, logProvider);
  }

  public static CallHistoryRepository provideCallHistoryRepository(CallApi callApi,
      ChatCoreRuntime runtime, LogCollector log) {
    // A null returned by the module method becomes a NullPointerException here instead of reaching
    // the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCallHistoryRepository(callApi, runtime, log));
  }
}
