/*
 * Assembles a CallUiHost from six dependencies: an Android Context, the call signal handler, the
 * WebRTC manager, the call API, a log collector and a chat DAO. Each dependency is held as a
 * provider and resolved only when get() runs. The resolved values go in the same order to the
 * module's provideCallUiHost. Because the UI host depends on CallSignalHandler and CallApi, those
 * bindings must resolve whenever this factory is used.
 */
package ru.selnenor.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.call.core.WebRtcManager;
import ru.selnenor.call.core.signaling.CallSignalHandler;
import ru.selnenor.call.ui.CallUiHost;
import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.data.api.CallApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AppModule_ProvideCallUiHostFactory implements Factory<CallUiHost> {
  /**
   * The six provider fields are assigned once in the constructor and only read afterwards. Their
   * order mirrors the parameters of provideCallUiHost.
   */
  private final Provider<Context> contextProvider;

  private final Provider<CallSignalHandler> signalHandlerProvider;

  private final Provider<WebRtcManager> webRtcManagerProvider;

  private final Provider<CallApi> callApiProvider;

  private final Provider<LogCollector> logCollectorProvider;

  private final Provider<ChatDao> chatDaoProvider;

  public AppModule_ProvideCallUiHostFactory(Provider<Context> contextProvider,
      Provider<CallSignalHandler> signalHandlerProvider,
      Provider<WebRtcManager> webRtcManagerProvider, Provider<CallApi> callApiProvider,
      Provider<LogCollector> logCollectorProvider, Provider<ChatDao> chatDaoProvider) {
    this.contextProvider = contextProvider;
    this.signalHandlerProvider = signalHandlerProvider;
    this.webRtcManagerProvider = webRtcManagerProvider;
    this.callApiProvider = callApiProvider;
    this.logCollectorProvider = logCollectorProvider;
    this.chatDaoProvider = chatDaoProvider;
  }

  @Override
  public CallUiHost get() {
    // Every call resolves all six providers, in argument order, and invokes the module method
    // again. The factory keeps no instance of its own, so any reuse of a CallUiHost must come from
    // scoping outside this class.
    return provideCallUiHost(contextProvider.get(), signalHandlerProvider.get(), webRtcManagerProvider.get(), callApiProvider.get(), logCollectorProvider.get(), chatDaoProvider.get());
  }

  public static AppModule_ProvideCallUiHostFactory create(Provider<Context> contextProvider,
      Provider<CallSignalHandler> signalHandlerProvider,
      Provider<WebRtcManager> webRtcManagerProvider, Provider<CallApi> callApiProvider,
      Provider<LogCollector> logCollectorProvider, Provider<ChatDao> chatDaoProvider) {
    // create only stores the providers and does not call any of them, so building the factory
    // triggers no work in its dependencies.
    return new AppModule_ProvideCallUiHostFactory(contextProvider, signalHandlerProvider, webRtcManagerProvider, callApiProvider, logCollectorProvider, chatDaoProvider);
  }

  public static CallUiHost provideCallUiHost(Context context, CallSignalHandler signalHandler,
      WebRtcManager webRtcManager, CallApi callApi, LogCollector logCollector,
      ChatDao chatDao) {
    // If the module method returns null, checkNotNullFromProvides throws instead of handing a null
    // host to the call UI.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCallUiHost(context, signalHandler, webRtcManager, callApi, logCollector, chatDao));
  }
}
