/*
 * Creates a LogCollector from a LogApi and an Android Context, each pulled from its own provider
 * when get() runs, and passes both to AppModule.provideLogCollector.
 */
package ru.selnenor.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.data.api.LogApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppModule_ProvideLogCollectorFactory implements Factory<LogCollector> {
  private final Provider<LogApi> logApiProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideLogCollectorFactory(Provider<LogApi> logApiProvider,
      Provider<Context> contextProvider) {
    this.logApiProvider = logApiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LogCollector get() {
    // Java evaluates arguments left to right, so the LogApi provider is queried before the Context
    // provider; an exception from the first means the second is never called.
    return provideLogCollector(logApiProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideLogCollectorFactory create(Provider<LogApi> logApiProvider,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideLogCollectorFactory(logApiProvider, contextProvider);
  }

  public static LogCollector provideLogCollector(LogApi logApi, Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLogCollector(logApi, context));
  }
}
