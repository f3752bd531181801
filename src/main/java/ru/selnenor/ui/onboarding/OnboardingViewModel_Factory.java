/*
 * Creates OnboardingViewModel objects for Dagger from three providers: AuthApi, TokenManager and
 * LogCollector. The providers are stored by the constructor or by create(), and nothing is
 * requested from them until get() runs. get() then fetches one value from each provider and hands
 * them to newInstance in constructor order.
 */
package ru.selnenor.ui.onboarding;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<LogCollector> logProvider;

  public OnboardingViewModel_Factory(Provider<AuthApi> authApiProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<LogCollector> logProvider) {
    this.authApiProvider = authApiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.logProvider = logProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // Arguments are evaluated left to right: authApi first, then the token manager, then the log.
    // A provider that throws stops the later lookups, and no view model is created.
    return newInstance(authApiProvider.get(), tokenManagerProvider.get(), logProvider.get());
  }

  public static OnboardingViewModel_Factory create(Provider<AuthApi> authApiProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<LogCollector> logProvider) {
    return new OnboardingViewModel_Factory(authApiProvider, tokenManagerProvider, logProvider);
  }

  /**
   * This static path needs no providers. It constructs a new OnboardingViewModel from dependencies
   * the caller already holds.
   */
  public static OnboardingViewModel newInstance(AuthApi authApi, TokenManager tokenManager,
      LogCollector log) {
    return new OnboardingViewModel(authApi, tokenManager, log);
  }
}
