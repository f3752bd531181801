/*
 * Builds UserDiscoveryViewModel objects for Dagger. get() resolves the chat API, chat repository
 * and log providers in that order and passes the results to newInstance, which calls the
 * constructor. create builds a new factory around three providers.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.api.ChatApi;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class UserDiscoveryViewModel_Factory implements Factory<UserDiscoveryViewModel> {
  /**
   * Providers are held instead of values so that each dependency is fetched only when a view model
   * is built.
   */
  private final Provider<ChatApi> chatApiProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  public UserDiscoveryViewModel_Factory(Provider<ChatApi> chatApiProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<LogCollector> logProvider) {
    this.chatApiProvider = chatApiProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public UserDiscoveryViewModel get() {
    // Each call yields a new view model instance.
    return newInstance(chatApiProvider.get(), chatRepositoryProvider.get(), logProvider.get());
  }

  public static UserDiscoveryViewModel_Factory create(Provider<ChatApi> chatApiProvider,
      Provider<ChatRepository> chatRepositoryProvider, Provider<LogCollector> logProvider) {
    return new UserDiscoveryViewModel_Factory(chatApiProvider, chatRepositoryProvider, logProvider);
  }

  public static UserDiscoveryViewModel newInstance(ChatApi chatApi, ChatRepository chatRepository,
      LogCollector log) {
    // The order follows the constructor: API, repository, then log.
    return new UserDiscoveryViewModel(chatApi, chatRepository, log);
  }
}
