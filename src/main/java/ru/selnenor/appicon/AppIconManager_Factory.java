/*
 * Supplies AppIconManager instances to Dagger: each get() requests a Context and a LogCollector
 * from the stored providers and passes them to newInstance, so every call builds a new manager.
 */
package ru.selnenor.appicon;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.platform.core.logging.LogCollector;

public final class AppIconManager_Factory implements Factory<AppIconManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LogCollector> logProvider;

  public AppIconManager_Factory(Provider<Context> contextProvider,
      Provider<LogCollector> logProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AppIconManager get() {
    // The providers are asked in constructor-parameter order, context first and then log.
    return newInstance(contextProvider.get(), logProvider.get());
  }

  public static AppIconManager_Factory create(Provider<Context> contextProvider,
      Provider<LogCollector> logProvider) {
    return new AppIconManager_Factory(contextProvider, logProvider);
  }

  public static AppIconManager newInstance(Context context, LogCollector log) {
    return new AppIconManager(context, log);
  }
}
