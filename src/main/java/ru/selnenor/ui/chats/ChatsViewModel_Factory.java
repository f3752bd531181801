/*
 * Builds ChatsViewModel objects from eleven dependencies: chat, contact, family and folder
 * repositories, a token manager, contact inbox state, a log collector, sync and prefetch managers,
 * an auth prefetch holder and a Context. The factory keeps one provider for each. get() resolves
 * them all and passes them to the static newInstance, which calls the constructor directly with no
 * exception wrapping. The constructor, create(), get() and newInstance share one parameter order,
 * and it must be kept in step across all four.
 */
package ru.selnenor.ui.chats;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.folder.ChatFolderRepository;
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.chat.core.sync.ChatSyncManager;
import ru.selnenor.data.ContactInboxState;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.data.repository.FamilyRepository;
import ru.selnenor.data.session.AuthPrefetchHolder;
import ru.selnenor.platform.core.logging.LogCollector;

/**
 * Holds providers only, so nothing is resolved until get() runs.
 */
public final class ChatsViewModel_Factory implements Factory<ChatsViewModel> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<ContactInboxState> contactInboxStateProvider;

  private final Provider<LogCollector> logProvider;

  private final Provider<ChatSyncManager> chatSyncManagerProvider;

  private final Provider<ChatPrefetchManager> chatPrefetchManagerProvider;

  private final Provider<AuthPrefetchHolder> authPrefetchHolderProvider;

  private final Provider<ChatFolderRepository> folderRepositoryProvider;

  private final Provider<Context> contextProvider;

  /**
   * Stores the eleven providers without calling them, so a binding that cannot be resolved fails
   * only later, in get().
   */
  public ChatsViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<AuthPrefetchHolder> authPrefetchHolderProvider,
      Provider<ChatFolderRepository> folderRepositoryProvider,
      Provider<Context> contextProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.contactInboxStateProvider = contactInboxStateProvider;
    this.logProvider = logProvider;
    this.chatSyncManagerProvider = chatSyncManagerProvider;
    this.chatPrefetchManagerProvider = chatPrefetchManagerProvider;
    this.authPrefetchHolderProvider = authPrefetchHolderProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatsViewModel get() {
    // The providers are resolved left to right as listed. If one throws, the rest are skipped and
    // no ChatsViewModel is built. Each call constructs a new ViewModel.
    return newInstance(chatRepositoryProvider.get(), contactRepositoryProvider.get(), familyRepositoryProvider.get(), tokenManagerProvider.get(), contactInboxStateProvider.get(), logProvider.get(), chatSyncManagerProvider.get(), chatPrefetchManagerProvider.get(), authPrefetchHolderProvider.get(), folderRepositoryProvider.get(), contextProvider.get());
  }

  /**
   * Static equivalent of the constructor, with identical parameters in the same order.
   */
  public static ChatsViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<AuthPrefetchHolder> authPrefetchHolderProvider,
      Provider<ChatFolderRepository> folderRepositoryProvider,
      Provider<Context> contextProvider) {
    return new ChatsViewModel_Factory(chatRepositoryProvider, contactRepositoryProvider, familyRepositoryProvider, tokenManagerProvider, contactInboxStateProvider, logProvider, chatSyncManagerProvider, chatPrefetchManagerProvider, authPrefetchHolderProvider, folderRepositoryProvider, contextProvider);
  }

  /**
   * Builds from ready values, so callers that already hold the dependencies can skip the
   * providers. Unlike the ChatDetailViewModel factory, there is no catch here, so exceptions from
   * the constructor propagate as they are.
   */
  public static ChatsViewModel newInstance(ChatRepository chatRepository,
      ContactRepository contactRepository, FamilyRepository familyRepository,
      TokenManager tokenManager, ContactInboxState contactInboxState, LogCollector log,
      ChatSyncManager chatSyncManager, ChatPrefetchManager chatPrefetchManager,
      AuthPrefetchHolder authPrefetchHolder, ChatFolderRepository folderRepository,
      Context context) {
    // Context is the last argument. ChatsViewModel receives no SavedStateHandle, whereas
    // ChatDetailViewModel takes one after its Context.
    return new ChatsViewModel(chatRepository, contactRepository, familyRepository, tokenManager, contactInboxState, log, chatSyncManager, chatPrefetchManager, authPrefetchHolder, folderRepository, context);
  }
}
