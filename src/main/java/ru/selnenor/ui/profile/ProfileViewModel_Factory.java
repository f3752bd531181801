/*
 * Builds a ProfileViewModel from six injected providers: application context, auth API, premium
 * repository, emoji status repository, profile repository and log collector. The constructor or
 * create() stores the providers; get() resolves each one in that order and hands the results to
 * newInstance, which calls the view model constructor. Nothing is cached, so each get() yields a
 * new view model.
 */
package ru.selnenor.ui.profile;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.EmojiStatusRepository;
import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.profile.ProfileRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Held as a Provider rather than a Context, so the context is only looked up when get() runs.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<EmojiStatusRepository> emojiStatusRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  public ProfileViewModel_Factory(Provider<Context> appContextProvider,
      Provider<AuthApi> authApiProvider, Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<EmojiStatusRepository> emojiStatusRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider, Provider<LogCollector> logProvider) {
    this.appContextProvider = appContextProvider;
    this.authApiProvider = authApiProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.emojiStatusRepositoryProvider = emojiStatusRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The six get() calls run left to right in argument order; if any provider throws, the view
    // model is not built.
    return newInstance(appContextProvider.get(), authApiProvider.get(), premiumRepositoryProvider.get(), emojiStatusRepositoryProvider.get(), profileRepositoryProvider.get(), logProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<AuthApi> authApiProvider, Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<EmojiStatusRepository> emojiStatusRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider, Provider<LogCollector> logProvider) {
    return new ProfileViewModel_Factory(appContextProvider, authApiProvider, premiumRepositoryProvider, emojiStatusRepositoryProvider, profileRepositoryProvider, logProvider);
  }

  /**
   * Static entry that skips the providers, for callers that already hold all six dependencies; the
   * Context is passed through unchanged.
   */
  public static ProfileViewModel newInstance(Context appContext, AuthApi authApi,
      PremiumRepository premiumRepository, EmojiStatusRepository emojiStatusRepository,
      ProfileRepository profileRepository, LogCollector log) {
    return new ProfileViewModel(appContext, authApi, premiumRepository, emojiStatusRepository, profileRepository, log);
  }
}
