package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.logging.ChatCoreLogger;
import ru.selnenor.platform.core.logging.LogCollector;

/**
 * Supplies the ChatCoreLogger that forwards chat-core log lines to LogCollector. Each get() makes a
 * new adapter around the collector the provider returns.
 */
public final class ChatDatabaseModule_ProvideChatCoreLoggerFactory implements Factory<ChatCoreLogger> {
  private final Provider<LogCollector> logCollectorProvider;

  public ChatDatabaseModule_ProvideChatCoreLoggerFactory(
      Provider<LogCollector> logCollectorProvider) {
    this.logCollectorProvider = logCollectorProvider;
  }

  @Override
  public ChatCoreLogger get() {
    return provideChatCoreLogger(logCollectorProvider.get());
  }

  public static ChatDatabaseModule_ProvideChatCoreLoggerFactory create(
      Provider<LogCollector> logCollectorProvider) {
    return new ChatDatabaseModule_ProvideChatCoreLoggerFactory(logCollectorProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static ChatCoreLogger provideChatCoreLogger(LogCollector logCollector) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideChatCoreLogger(logCollector));
  }
}
