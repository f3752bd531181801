/*
 * Builds UserProfileViewModel objects for Dagger from six providers: chat repository, token
 * manager, media receipt sender, log, an Android Context and a SavedStateHandle. get() resolves
 * all six and passes them to newInstance, which calls the constructor in that order. create builds
 * a new factory around a given set of providers.
 */
package ru.selnenor.ui.chats;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.media.MediaReceiptSender;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.data.TokenManager;
import ru.selnenor.platform.core.logging.LogCollector;

public final class UserProfileViewModel_Factory implements Factory<UserProfileViewModel> {
  /**
   * Each field holds a provider, so no dependency is resolved until get() runs.
   */
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<MediaReceiptSender> mediaReceiptSenderProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * The Android Context arrives through its provider like any other dependency; this factory does
   * not choose which Context is bound.
   */
  private final Provider<Context> contextProvider;

  /**
   * The SavedStateHandle is fetched per get() call, so each new view model receives whatever
   * handle the provider returns at that moment.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public UserProfileViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MediaReceiptSender> mediaReceiptSenderProvider, Provider<LogCollector> logProvider,
      Provider<Context> contextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.mediaReceiptSenderProvider = mediaReceiptSenderProvider;
    this.logProvider = logProvider;
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public UserProfileViewModel get() {
    // Providers are called in constructor order, and each call constructs a new view model.
    return newInstance(chatRepositoryProvider.get(), tokenManagerProvider.get(), mediaReceiptSenderProvider.get(), logProvider.get(), contextProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Every call returns a new factory; there is no cached instance because each factory carries its
   * own providers.
   */
  public static UserProfileViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<MediaReceiptSender> mediaReceiptSenderProvider, Provider<LogCollector> logProvider,
      Provider<Context> contextProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new UserProfileViewModel_Factory(chatRepositoryProvider, tokenManagerProvider, mediaReceiptSenderProvider, logProvider, contextProvider, savedStateHandleProvider);
  }

  /**
   * Tests or manual wiring can call this directly, but the arguments must follow the constructor
   * order: repository, token manager, receipt sender, log, context, saved state.
   */
  public static UserProfileViewModel newInstance(ChatRepository chatRepository,
      TokenManager tokenManager, MediaReceiptSender mediaReceiptSender, LogCollector log,
      Context context, SavedStateHandle savedStateHandle) {
    return new UserProfileViewModel(chatRepository, tokenManager, mediaReceiptSender, log, context, savedStateHandle);
  }
}
