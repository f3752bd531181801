/*
 * Builds AppIconViewModel instances for Dagger. create() only wraps the three providers and
 * resolves none of them. Each get() later pulls an AppIconManager, a PremiumRepository and a
 * LogCollector from those providers and hands them to newInstance, which calls the constructor
 * directly.
 */
package ru.selnenor.appicon;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppIconViewModel_Factory implements Factory<AppIconViewModel> {
  private final Provider<AppIconManager> appIconManagerProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  public AppIconViewModel_Factory(Provider<AppIconManager> appIconManagerProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider) {
    this.appIconManagerProvider = appIconManagerProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AppIconViewModel get() {
    // All three providers are queried on every call. Whether the resulting dependencies are shared
    // between view models depends only on how each provider is bound.
    return newInstance(appIconManagerProvider.get(), premiumRepositoryProvider.get(), logProvider.get());
  }

  public static AppIconViewModel_Factory create(
      Provider<AppIconManager> appIconManagerProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider) {
    return new AppIconViewModel_Factory(appIconManagerProvider, premiumRepositoryProvider, logProvider);
  }

  public static AppIconViewModel newInstance(AppIconManager appIconManager,
      PremiumRepository premiumRepository, LogCollector log) {
    return new AppIconViewModel(appIconManager, premiumRepository, log);
  }
}
