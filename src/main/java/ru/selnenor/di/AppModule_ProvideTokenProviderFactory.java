/*
 * Maps a ParentTokenProvider to the TokenProvider type: get() fetches the ParentTokenProvider
 * through its provider and AppModule.provideTokenProvider turns it into the TokenProvider that
 * consumers receive.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.auth.TokenProvider;
import ru.selnenor.data.api.ParentTokenProvider;

public final class AppModule_ProvideTokenProviderFactory implements Factory<TokenProvider> {
  /**
   * Supplies the concrete ParentTokenProvider; this factory never creates one itself.
   */
  private final Provider<ParentTokenProvider> implProvider;

  public AppModule_ProvideTokenProviderFactory(Provider<ParentTokenProvider> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public TokenProvider get() {
    return provideTokenProvider(implProvider.get());
  }

  public static AppModule_ProvideTokenProviderFactory create(
      Provider<ParentTokenProvider> implProvider) {
    return new AppModule_ProvideTokenProviderFactory(implProvider);
  }

  public static TokenProvider provideTokenProvider(ParentTokenProvider impl) {
    // A null TokenProvider from the module throws a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTokenProvider(impl));
  }
}
