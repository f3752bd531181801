/*
 * Builds ForwardPickerViewModel objects for Dagger. get() resolves the chat repository, token
 * manager and log providers in that order, then hands the results to newInstance, which calls the
 * constructor. create wraps three providers in a new factory.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.data.TokenManager;
import ru.selnenor.platform.core.logging.LogCollector;

public final class ForwardPickerViewModel_Factory implements Factory<ForwardPickerViewModel> {
  /**
   * Providers are kept instead of values so that dependencies are resolved per get() call.
   */
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<LogCollector> logProvider;

  public ForwardPickerViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<LogCollector> logProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.logProvider = logProvider;
  }

  @Override
  public ForwardPickerViewModel get() {
    // Each call builds a new view model; the sharing of dependencies depends on each provider's
    // binding.
    return newInstance(chatRepositoryProvider.get(), tokenManagerProvider.get(), logProvider.get());
  }

  public static ForwardPickerViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<LogCollector> logProvider) {
    return new ForwardPickerViewModel_Factory(chatRepositoryProvider, tokenManagerProvider, logProvider);
  }

  public static ForwardPickerViewModel newInstance(ChatRepository chatRepository,
      TokenManager tokenManager, LogCollector log) {
    // The constructor order is repository, token manager, then log.
    return new ForwardPickerViewModel(chatRepository, tokenManager, log);
  }
}
