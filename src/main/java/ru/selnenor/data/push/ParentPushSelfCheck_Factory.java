/*
 * Dagger factory that builds ParentPushSelfCheck from five dependencies: a Context, a
 * TokenManager, an AuthApi, a LogCollector and a PushCapabilityProbe. The Providers are stored at
 * construction, through the public constructor or the static create(), and are resolved only when
 * get() runs. newInstance() takes already resolved values and passes them to the constructor in
 * the same order.
 */
package ru.selnenor.data.push;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushCapabilityProbe;

public final class ParentPushSelfCheck_Factory implements Factory<ParentPushSelfCheck> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<AuthApi> authApiProvider;

  /**
   * Holds the LogCollector provider; the constructor parameter it feeds is named log.
   */
  private final Provider<LogCollector> logProvider;

  private final Provider<PushCapabilityProbe> capabilityProbeProvider;

  public ParentPushSelfCheck_Factory(Provider<Context> contextProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider, Provider<PushCapabilityProbe> capabilityProbeProvider) {
    this.contextProvider = contextProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.authApiProvider = authApiProvider;
    this.logProvider = logProvider;
    this.capabilityProbeProvider = capabilityProbeProvider;
  }

  @Override
  public ParentPushSelfCheck get() {
    // A new ParentPushSelfCheck is made on each call, with every dependency fetched again from its
    // Provider in declaration order.
    return newInstance(contextProvider.get(), tokenManagerProvider.get(), authApiProvider.get(), logProvider.get(), capabilityProbeProvider.get());
  }

  public static ParentPushSelfCheck_Factory create(Provider<Context> contextProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<AuthApi> authApiProvider,
      Provider<LogCollector> logProvider, Provider<PushCapabilityProbe> capabilityProbeProvider) {
    return new ParentPushSelfCheck_Factory(contextProvider, tokenManagerProvider, authApiProvider, logProvider, capabilityProbeProvider);
  }

  public static ParentPushSelfCheck newInstance(Context context, TokenManager tokenManager,
      AuthApi authApi, LogCollector log, PushCapabilityProbe capabilityProbe) {
    // Plain constructor call; Dagger adds no null checks on these arguments.
    return new ParentPushSelfCheck(context, tokenManager, authApi, log, capabilityProbe);
  }
}
