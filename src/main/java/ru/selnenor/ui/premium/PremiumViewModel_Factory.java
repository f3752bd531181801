/*
 * Produces PremiumViewModel instances for Dagger from five providers: PremiumRepository,
 * ProfileRepository, TokenManager, a Context and LogCollector. The constructor and create() only
 * store these providers. get() reads each provider once per call and passes the values to
 * newInstance. newInstance forwards them unchanged in the order the PremiumViewModel constructor
 * expects, so the argument order in get(), newInstance and the constructor must stay aligned.
 */
package ru.selnenor.ui.premium;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.profile.ProfileRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class PremiumViewModel_Factory implements Factory<PremiumViewModel> {
  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  /**
   * The name refers to an application context, but this factory passes on whatever Context the
   * provider returns.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<LogCollector> logProvider;

  public PremiumViewModel_Factory(Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<Context> appContextProvider,
      Provider<LogCollector> logProvider) {
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.appContextProvider = appContextProvider;
    this.logProvider = logProvider;
  }

  @Override
  public PremiumViewModel get() {
    // The providers are read left to right, from the premium repository to the log collector. If
    // one throws, the remaining providers are not read and the call fails before any view model
    // exists.
    return newInstance(premiumRepositoryProvider.get(), profileRepositoryProvider.get(), tokenManagerProvider.get(), appContextProvider.get(), logProvider.get());
  }

  public static PremiumViewModel_Factory create(
      Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<Context> appContextProvider,
      Provider<LogCollector> logProvider) {
    return new PremiumViewModel_Factory(premiumRepositoryProvider, profileRepositoryProvider, tokenManagerProvider, appContextProvider, logProvider);
  }

  /**
   * get() uses this static method. Callers that already have all five dependencies can call it
   * directly to build a new view model without providers.
   */
  public static PremiumViewModel newInstance(PremiumRepository premiumRepository,
      ProfileRepository profileRepository, TokenManager tokenManager, Context appContext,
      LogCollector log) {
    return new PremiumViewModel(premiumRepository, profileRepository, tokenManager, appContext, log);
  }
}
