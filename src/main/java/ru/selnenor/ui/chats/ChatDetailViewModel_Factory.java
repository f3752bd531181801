/*
 * Builds ChatDetailViewModel objects from 23 dependencies, among them repositories, DAOs, media
 * helpers, sync and outbox managers, a call UI host, a log collector, a Context and a
 * SavedStateHandle. The factory stores one provider per dependency. get() resolves every provider
 * and passes the values to the static newInstance, which calls the constructor inside a try block
 * that lets any throwable through unchanged. The same positional order appears in the fields, the
 * constructor, get(), create() and newInstance, so a new dependency must be added at the same
 * position in all five.
 */
package ru.selnenor.ui.chats;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.call.ui.CallUiHost;
import ru.selnenor.chat.core.api.ChatApi;
import ru.selnenor.chat.core.database.MessageWriter;
import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.chat.core.database.dao.MessageTranslationDao;
import ru.selnenor.chat.core.media.MediaArchiver;
import ru.selnenor.chat.core.media.MediaDownloadManager;
import ru.selnenor.chat.core.media.MediaReceiptSender;
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager;
import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.chat.core.premium.WallpaperRepository;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository;
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore;
import ru.selnenor.chat.core.sync.ChatOutbox;
import ru.selnenor.chat.core.sync.ChatSyncManager;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.repository.BotRepository;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.data.repository.FamilyRepository;
import ru.selnenor.platform.core.logging.LogCollector;

/**
 * Holds only providers, never resolved values, so no dependency is obtained until get() runs.
 */
public final class ChatDetailViewModel_Factory implements Factory<ChatDetailViewModel> {
  /**
   * The provider fields follow the constructor's parameter order one to one, and get() is the only
   * method that reads them.
   */
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<BotRepository> botRepositoryProvider;

  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ChatApi> chatApiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<MessageWriter> messageWriterProvider;

  private final Provider<ChatScrollPositionStore> scrollPositionStoreProvider;

  private final Provider<ChatPrefetchManager> chatPrefetchManagerProvider;

  private final Provider<ChatSyncManager> chatSyncManagerProvider;

  private final Provider<MediaDownloadManager> mediaDownloadManagerProvider;

  private final Provider<MediaArchiver> mediaArchiverProvider;

  private final Provider<MediaReceiptSender> mediaReceiptSenderProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<WallpaperRepository> wallpaperRepositoryProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<MessageTranslationDao> messageTranslationDaoProvider;

  private final Provider<ScheduledMessageRepository> scheduledMessageRepositoryProvider;

  private final Provider<ChatOutbox> chatOutboxProvider;

  private final Provider<CallUiHost> callUiHostProvider;

  private final Provider<LogCollector> logProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * Stores the 23 providers without calling any of them, so a dependency that cannot be resolved
   * surfaces only later, in get().
   */
  public ChatDetailViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<BotRepository> botRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<ChatApi> chatApiProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MessageWriter> messageWriterProvider,
      Provider<ChatScrollPositionStore> scrollPositionStoreProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<MediaDownloadManager> mediaDownloadManagerProvider,
      Provider<MediaArchiver> mediaArchiverProvider,
      Provider<MediaReceiptSender> mediaReceiptSenderProvider,
      Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<WallpaperRepository> wallpaperRepositoryProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageTranslationDao> messageTranslationDaoProvider,
      Provider<ScheduledMessageRepository> scheduledMessageRepositoryProvider,
      Provider<ChatOutbox> chatOutboxProvider, Provider<CallUiHost> callUiHostProvider,
      Provider<LogCollector> logProvider, Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.botRepositoryProvider = botRepositoryProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.chatApiProvider = chatApiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.messageWriterProvider = messageWriterProvider;
    this.scrollPositionStoreProvider = scrollPositionStoreProvider;
    this.chatPrefetchManagerProvider = chatPrefetchManagerProvider;
    this.chatSyncManagerProvider = chatSyncManagerProvider;
    this.mediaDownloadManagerProvider = mediaDownloadManagerProvider;
    this.mediaArchiverProvider = mediaArchiverProvider;
    this.mediaReceiptSenderProvider = mediaReceiptSenderProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.wallpaperRepositoryProvider = wallpaperRepositoryProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.messageTranslationDaoProvider = messageTranslationDaoProvider;
    this.scheduledMessageRepositoryProvider = scheduledMessageRepositoryProvider;
    this.chatOutboxProvider = chatOutboxProvider;
    this.callUiHostProvider = callUiHostProvider;
    this.logProvider = logProvider;
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatDetailViewModel get() {
    // Java evaluates the arguments left to right, so the providers are called in the listed order.
    // If one throws, the later ones are not called and no ViewModel is built. Each call constructs
    // a new ChatDetailViewModel, and whether the injected values are fresh or shared depends on
    // each provider's binding, not on this factory.
    return newInstance(chatRepositoryProvider.get(), botRepositoryProvider.get(), familyRepositoryProvider.get(), contactRepositoryProvider.get(), chatApiProvider.get(), tokenManagerProvider.get(), messageWriterProvider.get(), scrollPositionStoreProvider.get(), chatPrefetchManagerProvider.get(), chatSyncManagerProvider.get(), mediaDownloadManagerProvider.get(), mediaArchiverProvider.get(), mediaReceiptSenderProvider.get(), premiumRepositoryProvider.get(), wallpaperRepositoryProvider.get(), chatDaoProvider.get(), messageTranslationDaoProvider.get(), scheduledMessageRepositoryProvider.get(), chatOutboxProvider.get(), callUiHostProvider.get(), logProvider.get(), contextProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same 23 providers in the same order.
   */
  public static ChatDetailViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<BotRepository> botRepositoryProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<ChatApi> chatApiProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MessageWriter> messageWriterProvider,
      Provider<ChatScrollPositionStore> scrollPositionStoreProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<MediaDownloadManager> mediaDownloadManagerProvider,
      Provider<MediaArchiver> mediaArchiverProvider,
      Provider<MediaReceiptSender> mediaReceiptSenderProvider,
      Provider<PremiumRepository> premiumRepositoryProvider,
      Provider<WallpaperRepository> wallpaperRepositoryProvider, Provider<ChatDao> chatDaoProvider,
      Provider<MessageTranslationDao> messageTranslationDaoProvider,
      Provider<ScheduledMessageRepository> scheduledMessageRepositoryProvider,
      Provider<ChatOutbox> chatOutboxProvider, Provider<CallUiHost> callUiHostProvider,
      Provider<LogCollector> logProvider, Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatDetailViewModel_Factory(chatRepositoryProvider, botRepositoryProvider, familyRepositoryProvider, contactRepositoryProvider, chatApiProvider, tokenManagerProvider, messageWriterProvider, scrollPositionStoreProvider, chatPrefetchManagerProvider, chatSyncManagerProvider, mediaDownloadManagerProvider, mediaArchiverProvider, mediaReceiptSenderProvider, premiumRepositoryProvider, wallpaperRepositoryProvider, chatDaoProvider, messageTranslationDaoProvider, scheduledMessageRepositoryProvider, chatOutboxProvider, callUiHostProvider, logProvider, contextProvider, savedStateHandleProvider);
  }

  /**
   * Builds the ViewModel from values that are already resolved, so it can be used without
   * providers. Its signature declares no checked exceptions, so any throwable from the
   * constructor, checked or not, goes through rethrow$ and is passed on rather than wrapped.
   */
  public static ChatDetailViewModel newInstance(ChatRepository chatRepository,
      BotRepository botRepository, FamilyRepository familyRepository,
      ContactRepository contactRepository, ChatApi chatApi, TokenManager tokenManager,
      MessageWriter messageWriter, ChatScrollPositionStore scrollPositionStore,
      ChatPrefetchManager chatPrefetchManager, ChatSyncManager chatSyncManager,
      MediaDownloadManager mediaDownloadManager, MediaArchiver mediaArchiver,
      MediaReceiptSender mediaReceiptSender, PremiumRepository premiumRepository,
      WallpaperRepository wallpaperRepository, ChatDao chatDao,
      MessageTranslationDao messageTranslationDao,
      ScheduledMessageRepository scheduledMessageRepository, ChatOutbox chatOutbox,
      CallUiHost callUiHost, LogCollector log, Context context, SavedStateHandle savedStateHandle) {
    // Catching Throwable covers errors and checked exceptions alike. The same object is rethrown,
    // so its type, message and stack trace are kept.
    try {
      return new ChatDetailViewModel(chatRepository, botRepository, familyRepository, contactRepository, chatApi, tokenManager, messageWriter, scrollPositionStore, chatPrefetchManager, chatSyncManager, mediaDownloadManager, mediaArchiver, mediaReceiptSender, premiumRepository, wallpaperRepository, chatDao, messageTranslationDao, scheduledMessageRepository, chatOutbox, callUiHost, log, context, savedStateHandle);
    } catch (Throwable undeclared$) {
      // rethrow$ never returns normally. The throw keyword only tells Java's flow analysis that
      // this path ends, so no return statement is needed after the catch.
      throw rethrow$(undeclared$);
    }
  }

  // Rethrows any throwable unchanged, including checked ones the constructor may declare.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to the type variable T is unchecked and erased at run time, so it performs no check
    // and the original throwable propagates. At the call site T is inferred as RuntimeException,
    // which is why newInstance needs no throws clause.
    throw (T) thrown;
  }
}
