/*
 * Produces a CallSignalHandler from a TokenManager and a LogCollector. get() asks both providers
 * for their values and forwards them to the module's provideCallSignalHandler. The static
 * provideCallSignalHandler can also be called directly with ready instances, which skips the
 * providers.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.call.core.signaling.CallSignalHandler;
import ru.selnenor.data.TokenManager;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppModule_ProvideCallSignalHandlerFactory implements Factory<CallSignalHandler> {
  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<LogCollector> logCollectorProvider;

  public AppModule_ProvideCallSignalHandlerFactory(Provider<TokenManager> tokenManagerProvider,
      Provider<LogCollector> logCollectorProvider) {
    this.tokenManagerProvider = tokenManagerProvider;
    this.logCollectorProvider = logCollectorProvider;
  }

  @Override
  public CallSignalHandler get() {
    // The token manager is resolved before the log collector, matching the parameter order of
    // provideCallSignalHandler.
    return provideCallSignalHandler(tokenManagerProvider.get(), logCollectorProvider.get());
  }

  public static AppModule_ProvideCallSignalHandlerFactory create(
      Provider<TokenManager> tokenManagerProvider, Provider<LogCollector> logCollectorProvider) {
    return new AppModule_ProvideCallSignalHandlerFactory(tokenManagerProvider, logCollectorProvider);
  }

  public static CallSignalHandler provideCallSignalHandler(TokenManager tokenManager,
      LogCollector logCollector) {
    // The module method's result passes through a null check, so a missing handler surfaces at
    // once as a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCallSignalHandler(tokenManager, logCollector));
  }
}
