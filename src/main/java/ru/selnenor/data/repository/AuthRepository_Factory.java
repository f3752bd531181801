/*
 * Builds AuthRepository instances from ten providers, one for each constructor argument. The
 * constructor or create stores the providers, and each get call takes one value from every
 * provider and passes them to newInstance, which calls the AuthRepository constructor. Nothing is
 * cached here, so every get call yields a new AuthRepository. Whether the dependencies themselves
 * are shared between calls depends only on what each provider returns.
 */
package ru.selnenor.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.prefetch.ChatPrefetchManager;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.chat.core.sync.ChatSyncManager;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.session.AuthPrefetchHolder;
import ru.selnenor.data.session.UserSessionWiper;
import ru.selnenor.platform.core.logging.LogCollector;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  /**
   * The providers are read only inside get and never at construction, so no dependency is
   * requested until an AuthRepository is actually needed.
   */
  private final Provider<AuthApi> authApiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<UserSessionWiper> userSessionWiperProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ChatSyncManager> chatSyncManagerProvider;

  private final Provider<ChatPrefetchManager> chatPrefetchManagerProvider;

  /**
   * The family and contact repositories arrive as finished repositories rather than as their APIs,
   * so building an AuthRepository also obtains both of them through their providers.
   */
  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<AuthPrefetchHolder> authPrefetchHolderProvider;

  private final Provider<LogCollector> logProvider;

  /**
   * Stores the providers without calling them. The parameter order here must match create, get and
   * newInstance, because all four pass the same ten values by position.
   */
  public AuthRepository_Factory(Provider<AuthApi> authApiProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<UserSessionWiper> userSessionWiperProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<AuthPrefetchHolder> authPrefetchHolderProvider,
      Provider<LogCollector> logProvider) {
    this.authApiProvider = authApiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.userSessionWiperProvider = userSessionWiperProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.chatSyncManagerProvider = chatSyncManagerProvider;
    this.chatPrefetchManagerProvider = chatPrefetchManagerProvider;
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.authPrefetchHolderProvider = authPrefetchHolderProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AuthRepository get() {
    // Java evaluates arguments left to right, so the providers are called in declaration order,
    // from authApi through log. If one of them throws, the later providers are not called and no
    // AuthRepository is built.
    return newInstance(authApiProvider.get(), tokenManagerProvider.get(), userSessionWiperProvider.get(), chatRepositoryProvider.get(), chatSyncManagerProvider.get(), chatPrefetchManagerProvider.get(), familyRepositoryProvider.get(), contactRepositoryProvider.get(), authPrefetchHolderProvider.get(), logProvider.get());
  }

  /**
   * Static entry point for wiring the graph. It only calls the constructor, so each call returns a
   * new factory.
   */
  public static AuthRepository_Factory create(Provider<AuthApi> authApiProvider,
      Provider<TokenManager> tokenManagerProvider,
      Provider<UserSessionWiper> userSessionWiperProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ChatSyncManager> chatSyncManagerProvider,
      Provider<ChatPrefetchManager> chatPrefetchManagerProvider,
      Provider<FamilyRepository> familyRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<AuthPrefetchHolder> authPrefetchHolderProvider,
      Provider<LogCollector> logProvider) {
    return new AuthRepository_Factory(authApiProvider, tokenManagerProvider, userSessionWiperProvider, chatRepositoryProvider, chatSyncManagerProvider, chatPrefetchManagerProvider, familyRepositoryProvider, contactRepositoryProvider, authPrefetchHolderProvider, logProvider);
  }

  /**
   * Builds an AuthRepository directly from ready values and skips the providers. Because get
   * funnels through here, construction happens in one place.
   */
  public static AuthRepository newInstance(AuthApi authApi, TokenManager tokenManager,
      UserSessionWiper userSessionWiper, ChatRepository chatRepository,
      ChatSyncManager chatSyncManager, ChatPrefetchManager chatPrefetchManager,
      FamilyRepository familyRepository, ContactRepository contactRepository,
      AuthPrefetchHolder authPrefetchHolder, LogCollector log) {
    return new AuthRepository(authApi, tokenManager, userSessionWiper, chatRepository, chatSyncManager, chatPrefetchManager, familyRepository, contactRepository, authPrefetchHolder, log);
  }
}
