/*
 * Builds the ChatCoreRuntime, which the chat-related factories in this package (chat API, folders,
 * outbox, repository, sync manager, emoji status) take as their input. get() resolves a Context,
 * the base URL provider, a token provider, the WebSocket auth provider and a TokenManager eagerly.
 * The logger is not resolved up front: its provider is wrapped in a Lazy, so a logger is created
 * only when the runtime first asks for one. All six values are then passed to the module's
 * provideChatCoreRuntime.
 */
package ru.selnenor.di;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.auth.TokenProvider;
import ru.selnenor.chat.core.logging.ChatCoreLogger;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.ChatBaseUrlProvider;
import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider;
import ru.selnenor.data.TokenManager;

public final class AppModule_ProvideChatCoreRuntimeFactory implements Factory<ChatCoreRuntime> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatBaseUrlProvider> baseUrlProvider;

  private final Provider<TokenProvider> tokenProvider;

  /**
   * Held as a plain Provider but never called directly by this class; get() passes it to
   * provideChatCoreRuntime as a Lazy instead.
   */
  private final Provider<ChatCoreLogger> loggerLazyProvider;

  private final Provider<ChatWebSocketAuthProvider> webSocketAuthProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  public AppModule_ProvideChatCoreRuntimeFactory(Provider<Context> contextProvider,
      Provider<ChatBaseUrlProvider> baseUrlProvider, Provider<TokenProvider> tokenProvider,
      Provider<ChatCoreLogger> loggerLazyProvider,
      Provider<ChatWebSocketAuthProvider> webSocketAuthProvider,
      Provider<TokenManager> tokenManagerProvider) {
    this.contextProvider = contextProvider;
    this.baseUrlProvider = baseUrlProvider;
    this.tokenProvider = tokenProvider;
    this.loggerLazyProvider = loggerLazyProvider;
    this.webSocketAuthProvider = webSocketAuthProvider;
    this.tokenManagerProvider = tokenManagerProvider;
  }

  @Override
  public ChatCoreRuntime get() {
    // DoubleCheck.lazy makes a new Lazy on each call, so its cached logger is shared within one
    // runtime but not across separate get() calls. The other five arguments are resolved before
    // the module method runs.
    return provideChatCoreRuntime(contextProvider.get(), baseUrlProvider.get(), tokenProvider.get(), DoubleCheck.lazy(loggerLazyProvider), webSocketAuthProvider.get(), tokenManagerProvider.get());
  }

  public static AppModule_ProvideChatCoreRuntimeFactory create(Provider<Context> contextProvider,
      Provider<ChatBaseUrlProvider> baseUrlProvider, Provider<TokenProvider> tokenProvider,
      Provider<ChatCoreLogger> loggerLazyProvider,
      Provider<ChatWebSocketAuthProvider> webSocketAuthProvider,
      Provider<TokenManager> tokenManagerProvider) {
    // create takes the logger as a Provider, while provideChatCoreRuntime takes a Lazy. The
    // conversion happens only inside get().
    return new AppModule_ProvideChatCoreRuntimeFactory(contextProvider, baseUrlProvider, tokenProvider, loggerLazyProvider, webSocketAuthProvider, tokenManagerProvider);
  }

  public static ChatCoreRuntime provideChatCoreRuntime(Context context,
      ChatBaseUrlProvider baseUrlProvider, TokenProvider tokenProvider,
      Lazy<ChatCoreLogger> loggerLazy, ChatWebSocketAuthProvider webSocketAuthProvider,
      TokenManager tokenManager) {
    // A null runtime from the module method is rejected with a NullPointerException, so dependents
    // never see a missing runtime.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatCoreRuntime(context, baseUrlProvider, tokenProvider, loggerLazy, webSocketAuthProvider, tokenManager));
  }
}
