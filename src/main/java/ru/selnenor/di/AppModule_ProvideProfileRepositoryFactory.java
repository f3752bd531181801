/*
 * Assembles a ProfileRepository from three inputs, an AuthApi, a ChatCoreRuntime and a
 * LogCollector, each taken from its own provider, and hands them to
 * AppModule.provideProfileRepository. The module result is checked for null before it is returned.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.profile.ProfileRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppModule_ProvideProfileRepositoryFactory implements Factory<ProfileRepository> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<ChatCoreRuntime> runtimeProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * Only stores the three providers; none of them is called until get().
   */
  public AppModule_ProvideProfileRepositoryFactory(Provider<AuthApi> authApiProvider,
      Provider<ChatCoreRuntime> runtimeProvider, Provider<LogCollector> logProvider) {
    this.authApiProvider = authApiProvider;
    this.runtimeProvider = runtimeProvider;
    this.logProvider = logProvider;
  }

  @Override
  public ProfileRepository get() {
    // Arguments are resolved in order, auth API first, runtime second, log collector last; if one
    // provider throws, the later ones are not called and no repository is built.
    return provideProfileRepository(authApiProvider.get(), runtimeProvider.get(), logProvider.get());
  }

  public static AppModule_ProvideProfileRepositoryFactory create(Provider<AuthApi> authApiProvider,
      Provider<ChatCoreRuntime> runtimeProvider, Provider<LogCollector> logProvider) {
    return new AppModule_ProvideProfileRepositoryFactory(authApiProvider, runtimeProvider, logProvider);
  }

  public static ProfileRepository provideProfileRepository(AuthApi authApi,
      ChatCoreRuntime runtime, LogCollector log) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileRepository(authApi, runtime, log));
  }
}
