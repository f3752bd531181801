/*
 * Supplies PrivacyViewModel objects to Dagger from an AuthApi provider and a LogCollector
 * provider. Both providers are stored at construction. get() reads them and passes the values
 * through newInstance to the constructor.
 */
package ru.selnenor.ui.privacy;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.AuthApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class PrivacyViewModel_Factory implements Factory<PrivacyViewModel> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<LogCollector> logProvider;

  public PrivacyViewModel_Factory(Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider) {
    this.authApiProvider = authApiProvider;
    this.logProvider = logProvider;
  }

  @Override
  public PrivacyViewModel get() {
    // The AuthApi provider is read before the log provider. If the first throws, the second is
    // never requested, and each successful call yields a new view model.
    return newInstance(authApiProvider.get(), logProvider.get());
  }

  public static PrivacyViewModel_Factory create(Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider) {
    return new PrivacyViewModel_Factory(authApiProvider, logProvider);
  }

  /**
   * This is the static construction path for callers that already hold both dependencies.
   */
  public static PrivacyViewModel newInstance(AuthApi authApi, LogCollector log) {
    return new PrivacyViewModel(authApi, log);
  }
}
