/*
 * Builds PrivacyExceptionsViewModel objects for Dagger from five providers: AuthApi, ContactApi,
 * PremiumRepository, LogCollector and a SavedStateHandle. The providers are held as given, and
 * none is read until get() runs. get() takes one value from each provider and forwards all five
 * through newInstance to the constructor in the same order. The argument order in get(),
 * newInstance and the constructor must match, and the SavedStateHandle always comes last.
 */
package ru.selnenor.ui.privacy;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.api.ContactApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class PrivacyExceptionsViewModel_Factory implements Factory<PrivacyExceptionsViewModel> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<ContactApi> contactApiProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * The SavedStateHandle is requested through its provider at each get(), like the other
   * dependencies, rather than being captured at construction.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public PrivacyExceptionsViewModel_Factory(Provider<AuthApi> authApiProvider,
      Provider<ContactApi> contactApiProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.authApiProvider = authApiProvider;
    this.contactApiProvider = contactApiProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.logProvider = logProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public PrivacyExceptionsViewModel get() {
    // Left-to-right evaluation means authApi is requested first and the SavedStateHandle last. An
    // exception from any provider stops the lookups that follow, and the view model is not
    // created.
    return newInstance(authApiProvider.get(), contactApiProvider.get(), premiumRepositoryProvider.get(), logProvider.get(), savedStateHandleProvider.get());
  }

  public static PrivacyExceptionsViewModel_Factory create(Provider<AuthApi> authApiProvider,
      Provider<ContactApi> contactApiProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new PrivacyExceptionsViewModel_Factory(authApiProvider, contactApiProvider, premiumRepositoryProvider, logProvider, savedStateHandleProvider);
  }

  /**
   * This static method is shared by get() and by callers that already hold the five values. It
   * always constructs a new view model.
   */
  public static PrivacyExceptionsViewModel newInstance(AuthApi authApi, ContactApi contactApi,
      PremiumRepository premiumRepository, LogCollector log, SavedStateHandle savedStateHandle) {
    return new PrivacyExceptionsViewModel(authApi, contactApi, premiumRepository, log, savedStateHandle);
  }
}
