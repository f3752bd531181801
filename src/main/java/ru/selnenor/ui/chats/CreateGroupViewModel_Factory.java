/*
 * Builds CreateGroupViewModel objects for Dagger from six providers. The chat API, chat
 * repository, token manager, family repository, contact repository and log collector are each held
 * as a provider. get() resolves all six at call time and passes them to newInstance, which calls
 * the constructor in that same order. create builds a new factory around a given set of providers.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.api.ChatApi;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.data.repository.FamilyRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class CreateGroupViewModel_Factory implements Factory<CreateGroupViewModel> {
  /**
   * Each field keeps a provider, not a resolved value, so nothing is fetched until get() runs.
   */
  private final Provider<ChatApi> chatApiProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * Assignment only, with no resolution here; a provider that fails would surface its error later,
   * inside get().
   */
  public CreateGroupViewModel_Factory(Provider<ChatApi> chatApiProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<LogCollector> logProvider) {
    this.chatApiProvider = chatApiProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public CreateGroupViewModel get() {
    // The providers are called left to right in constructor order. Each call yields a new view
    // model, even if some of its dependencies are shared singletons.
    return newInstance(chatApiProvider.get(), chatRepositoryProvider.get(), tokenManagerProvider.get(), familyRepositoryProvider.get(), contactRepositoryProvider.get(), logProvider.get());
  }

  /**
   * Returns a new factory on every call; unlike the key-module factories, there is no cached
   * instance because this one holds providers.
   */
  public static CreateGroupViewModel_Factory create(Provider<ChatApi> chatApiProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<LogCollector> logProvider) {
    return new CreateGroupViewModel_Factory(chatApiProvider, chatRepositoryProvider, tokenManagerProvider, familyRepositoryProvider, contactRepositoryProvider, logProvider);
  }

  /**
   * The order here is chat API, chat repository, token manager, family repository, contact
   * repository, log. It must stay in step with the CreateGroupViewModel constructor, because the
   * two repository types sit next to each other and are easy to swap.
   */
  public static CreateGroupViewModel newInstance(ChatApi chatApi, ChatRepository chatRepository,
      TokenManager tokenManager, FamilyRepository familyRepository,
      ContactRepository contactRepository, LogCollector log) {
    return new CreateGroupViewModel(chatApi, chatRepository, tokenManager, familyRepository, contactRepository, log);
  }
}
