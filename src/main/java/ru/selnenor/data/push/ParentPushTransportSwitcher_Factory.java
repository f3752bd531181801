/*
 * Dagger factory that builds ParentPushTransportSwitcher from a Context, a TokenManager, an
 * AuthApi, a LogCollector and a PushTransportPreferenceStore, each held as a Provider. create()
 * and the public constructor only store these Providers; get() resolves all five and forwards them
 * to newInstance(), which calls the switcher's constructor in the same order.
 */
package ru.selnenor.data.push;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushTransportPreferenceStore;

public final class ParentPushTransportSwitcher_Factory implements Factory<ParentPushTransportSwitcher> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * Provider of the PushTransportPreferenceStore; it takes the place of the capability probe that
   * the self-check factory receives in the same last position.
   */
  private final Provider<PushTransportPreferenceStore> preferenceStoreProvider;

  public ParentPushTransportSwitcher_Factory(Provider<Context> contextProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider,
      Provider<PushTransportPreferenceStore> preferenceStoreProvider) {
    this.contextProvider = contextProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.authApiProvider = authApiProvider;
    this.logProvider = logProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  @Override
  public ParentPushTransportSwitcher get() {
    // Each call yields a new switcher, with all five dependencies fetched anew from their
    // Providers in declaration order.
    return newInstance(contextProvider.get(), tokenManagerProvider.get(), authApiProvider.get(), logProvider.get(), preferenceStoreProvider.get());
  }

  public static ParentPushTransportSwitcher_Factory create(Provider<Context> contextProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider,
      Provider<PushTransportPreferenceStore> preferenceStoreProvider) {
    // Arguments are passed in constructor order; swapping the Providers of the same kind would
    // still fail to compile, since each has a distinct type argument.
    return new ParentPushTransportSwitcher_Factory(contextProvider, tokenManagerProvider, authApiProvider, logProvider, preferenceStoreProvider);
  }

  public static ParentPushTransportSwitcher newInstance(Context context,
      TokenManager tokenManager, AuthApi authApi, LogCollector log,
      PushTransportPreferenceStore preferenceStore) {
    // newInstance() lets callers that already hold resolved dependencies build a switcher without
    // any Providers.
    return new ParentPushTransportSwitcher(context, tokenManager, authApi, log, preferenceStore);
  }
}
