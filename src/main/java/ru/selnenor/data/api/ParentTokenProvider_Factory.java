/*
 * Builds ParentTokenProvider objects for Dagger from a TokenManager reached through a Provider.
 * create() wraps that provider in a new factory, and each get() makes a new instance through
 * newInstance().
 */
package ru.selnenor.data.api;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.TokenManager;

public final class ParentTokenProvider_Factory implements Factory<ParentTokenProvider> {
  private final Provider<TokenManager> tokenManagerProvider;

  public ParentTokenProvider_Factory(Provider<TokenManager> tokenManagerProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ParentTokenProvider get() {
    // The TokenManager is fetched from the provider on every call rather than at construction, so
    // that provider's own scoping decides whether instances share one TokenManager.
    return newInstance(tokenManagerProvider.get());
  }

  public static ParentTokenProvider_Factory create(Provider<TokenManager> tokenManagerProvider) {
    return new ParentTokenProvider_Factory(tokenManagerProvider);
  }

  public static ParentTokenProvider newInstance(TokenManager tokenManager) {
    return new ParentTokenProvider(tokenManager);
  }
}
