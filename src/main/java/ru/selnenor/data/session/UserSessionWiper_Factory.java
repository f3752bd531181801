/*
 * Builds UserSessionWiper instances from six providers: an Android Context, the chat database, the
 * chat sync manager, the profile and call-history repositories, and the log collector. The
 * providers are stored at construction and read only in get, which takes one value from each in
 * parameter order and passes them to newInstance. Each get call constructs a new UserSessionWiper.
 * AuthRepository takes a UserSessionWiper as a constructor argument, so building an AuthRepository
 * through its factory also requests a wiper.
 */
package ru.selnenor.data.session;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.AppChatDatabase;
import ru.selnenor.chat.core.sync.ChatSyncManager;
import ru.selnenor.data.calls.CallHistoryRepository;
import ru.selnenor.data.profile.ProfileRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class UserSessionWiper_Factory implements Factory<UserSessionWiper> {
  private final Provider<Context> contextProvider;

  private final Provider<AppChatDatabase> appChatDbProvider;

  private final Provider<ChatSyncManager> chatSyncManagerProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<CallHistoryRepository> callHistoryRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * The parameter order must match create, get and newInstance, because all of them pass the six
   * values by position.
   */
  public UserSessionWiper_Factory(Provider<Context> contextProvider,
      Provider<AppChatDatabase> appChatDbProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<CallHistoryRepository> callHistoryRepositoryProvider,
      Provider<LogCollector> logProvider) {
    this.contextProvider = contextProvider;
    this.appChatDbProvider = appChatDbProvider;
    this.chatSyncManagerProvider = chatSyncManagerProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.callHistoryRepositoryProvider = callHistoryRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public UserSessionWiper get() {
    // If any provider throws, the providers after it are not called and no wiper is built.
    return newInstance(contextProvider.get(), appChatDbProvider.get(), chatSyncManagerProvider.get(), profileRepositoryProvider.get(), callHistoryRepositoryProvider.get(), logProvider.get());
  }

  public static UserSessionWiper_Factory create(Provider<Context> contextProvider,
      Provider<AppChatDatabase> appChatDbProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<CallHistoryRepository> callHistoryRepositoryProvider,
      Provider<LogCollector> logProvider) {
    return new UserSessionWiper_Factory(contextProvider, appChatDbProvider, chatSyncManagerProvider, profileRepositoryProvider, callHistoryRepositoryProvider, logProvider);
  }

  /**
   * Direct construction path that bypasses the providers; get delegates here.
   */
  public static UserSessionWiper newInstance(Context context, AppChatDatabase appChatDb,
      ChatSyncManager chatSyncManager, ProfileRepository profileRepository,
      CallHistoryRepository callHistoryRepository, LogCollector log) {
    return new UserSessionWiper(context, appChatDb, chatSyncManager, profileRepository, callHistoryRepository, log);
  }
}
