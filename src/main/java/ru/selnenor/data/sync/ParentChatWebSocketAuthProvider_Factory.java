/*
 * Supplies ParentChatWebSocketAuthProvider instances, each built around a TokenManager taken from
 * the stored provider when get runs.
 */
package ru.selnenor.data.sync;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.TokenManager;

public final class ParentChatWebSocketAuthProvider_Factory implements Factory<ParentChatWebSocketAuthProvider> {
  private final Provider<TokenManager> tokenManagerProvider;

  public ParentChatWebSocketAuthProvider_Factory(Provider<TokenManager> tokenManagerProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ParentChatWebSocketAuthProvider get() {
    // The TokenManager is fetched on each call, not when the factory is constructed. Each new auth
    // provider therefore receives whatever object the token manager provider returns at that
    // moment.
    return newInstance(tokenManagerProvider.get());
  }

  public static ParentChatWebSocketAuthProvider_Factory create(
      Provider<TokenManager> tokenManagerProvider) {
    return new ParentChatWebSocketAuthProvider_Factory(tokenManagerProvider);
  }

  public static ParentChatWebSocketAuthProvider newInstance(TokenManager tokenManager) {
    return new ParentChatWebSocketAuthProvider(tokenManager);
  }
}
