/*
 * Builds a DeleteAccountViewModel from four providers: application context, auth API, user session
 * wiper and log collector. The constructor or create() keeps the providers, and each get()
 * resolves all four in that order and passes them to newInstance, so every call constructs a new
 * view model.
 */
package ru.selnenor.ui.settings;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.session.UserSessionWiper;
import ru.selnenor.platform.core.logging.LogCollector;

public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<UserSessionWiper> userSessionWiperProvider;

  private final Provider<LogCollector> logProvider;

  public DeleteAccountViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AuthApi> authApiProvider, Provider<UserSessionWiper> userSessionWiperProvider,
      Provider<LogCollector> logProvider) {
    this.appContextProvider = appContextProvider;
    this.authApiProvider = authApiProvider;
    this.userSessionWiperProvider = userSessionWiperProvider;
    this.logProvider = logProvider;
  }

  @Override
  public DeleteAccountViewModel get() {
    // Resolution happens on every get(), not when the factory is built, so each view model
    // receives whatever the providers return at that moment.
    return newInstance(appContextProvider.get(), authApiProvider.get(), userSessionWiperProvider.get(), logProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AuthApi> authApiProvider, Provider<UserSessionWiper> userSessionWiperProvider,
      Provider<LogCollector> logProvider) {
    return new DeleteAccountViewModel_Factory(appContextProvider, authApiProvider, userSessionWiperProvider, logProvider);
  }

  /**
   * Static path that takes ready dependencies and calls the view model constructor directly.
   */
  public static DeleteAccountViewModel newInstance(Context appContext, AuthApi authApi,
      UserSessionWiper userSessionWiper, LogCollector log) {
    return new DeleteAccountViewModel(appContext, authApi, userSessionWiper, log);
  }
}
