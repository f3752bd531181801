/*
 * Wires the Parent app's singleton Hilt graph around one ChatCoreRuntime. The runtime is built
 * from app-side providers for the base URL, tokens, WebSocket auth and logging, and most chat
 * providers here just expose its fields, so the HTTP client, Retrofit, DAOs and repositories are
 * shared objects. App-specific Retrofit APIs are created from the runtime's Retrofit, and the
 * LogCollector built on LogApi then feeds profile, call history, call signalling and push
 * onboarding. The runtime's token refresh hook clears stored tokens only when the last refresh
 * ended in SessionRevoked or Unauthenticated, while the retry hook only refreshes. Sync events are
 * routed back into the runtime's own repositories through a callback factory that receives the
 * runtime.
 */
package ru.selnenor.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import ru.selnenor.R
import ru.selnenor.call.ParentCallUiHost
import ru.selnenor.call.core.WebRtcManager
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.call.ui.CallUiHost
import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.api.WallpaperApi
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.core.database.dao.ChatDao
import ru.selnenor.chat.core.database.dao.ChatFolderDao
import ru.selnenor.chat.core.database.dao.UserPrefDao
import ru.selnenor.chat.core.folder.ChatFolderApi
import ru.selnenor.chat.core.folder.ChatFolderRepository
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.premium.EmojiStatusRepository
import ru.selnenor.chat.core.premium.PremiumApi
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.chat.core.premium.WallpaperRepository
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.runtime.ChatCoreConfig
import ru.selnenor.chat.core.runtime.ChatCoreRuntime
import ru.selnenor.chat.core.runtime.ChatSyncEventCallbacks
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.sync.ChatBaseUrlProvider
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider
import ru.selnenor.chat.core.sync.OutboxWorker
import ru.selnenor.chat.core.sync.SyncApi
import ru.selnenor.chat.core.sync.SyncEventDispatcher
import ru.selnenor.chat.core.sync.SyncRepository
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.data.ParentLogTransport
import ru.selnenor.data.RefreshState
import ru.selnenor.data.TokenManager
import ru.selnenor.data.api.AuthApi
import ru.selnenor.data.api.BotApi
import ru.selnenor.data.api.CallApi
import ru.selnenor.data.api.ContactApi
import ru.selnenor.data.api.DevicesApi
import ru.selnenor.data.api.FamilyApi
import ru.selnenor.data.api.LogApi
import ru.selnenor.data.api.ParentTokenProvider
import ru.selnenor.data.calls.CallHistoryRepository
import ru.selnenor.data.profile.ProfileRepository
import ru.selnenor.data.push.ParentPushCapabilityProbe
import ru.selnenor.data.push.ParentPushTransportPreferenceStore
import ru.selnenor.data.push.PushLogCollectorSink
import ru.selnenor.data.sync.ParentChatBaseUrlProvider
import ru.selnenor.data.sync.ParentChatWebSocketAuthProvider
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.selection.PushCapabilityProbe
import ru.selnenor.push.core.selection.PushOnboardingOrchestrator
import ru.selnenor.push.core.selection.PushTransportPreferenceStore

/**
 * Hilt-модуль Parent-приложения. chat-chassis-биндинги провайдит собранный
 * [ChatCoreRuntime]; этот модуль только отдаёт его граф в свои провайдеры.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Chat core sees tokens only through TokenProvider. Binding ParentTokenProvider here is what
     * provideChatCoreRuntime receives as its tokenProvider.
     */
    @Provides
    @Singleton
    fun provideTokenProvider(impl: ParentTokenProvider): TokenProvider = impl

    /**
     * Собирает полный граф chat-core одним runtime через [ChatCoreRuntime.build].
     */
    @Provides
    @Singleton
    fun provideChatCoreRuntime(
        @ApplicationContext context: android.content.Context,
        baseUrlProvider: ChatBaseUrlProvider,
        tokenProvider: TokenProvider,
        loggerLazy: dagger.Lazy<ChatCoreLogger>,
        webSocketAuthProvider: ChatWebSocketAuthProvider,
        tokenManager: TokenManager,
    ): ChatCoreRuntime = ChatCoreRuntime.build(
        ChatCoreConfig(
            context = context,
            baseUrlProvider = baseUrlProvider,
            tokenProvider = tokenProvider,
            logger = ChatCoreLoggerAdapter(loggerLazy),
            hasDeviceUid = true,
            webSocketAuthProvider = webSocketAuthProvider,
            // Sync applies the user's own read marks and counts others' messages as unread by it.
            currentUserIdProvider = { tokenManager.getUserIdSync() },
            tokenRefresh = {
                val ok = tokenManager.refreshTokenSilently()
                if (!ok) {
                    // Terminal revoke via refresh is a silent clear.
                    when (val state = tokenManager.lastRefreshState) {
                        is RefreshState.SessionRevoked,
                        is RefreshState.Unauthenticated -> tokenManager.clearTokens()
                        else -> Unit
                    }
                }
                ok
            },
            syncEventCallbacks = { runtime -> parentSyncEventCallbacks(context, runtime) },
            tokenRefreshRetry = { tokenManager.refreshTokenSilently() },
            // Toast о throttle скачивания медиа; показывается через main-thread Handler.
            onMediaThrottleNotice = mediaThrottleToast(context),
        )
    )

    /**
     * Returns the media-throttle callback handed to chat core. The callback can be invoked from
     * any thread, because all UI work is posted to the main looper.
     */
    private fun mediaThrottleToast(context: android.content.Context): () -> Unit {
        // The Handler is created once, when the runtime config is built, and is captured by the
        // lambda, so every invocation reuses it.
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        return {
            // A Toast must be shown from the main thread, so each call is posted there. Repeated
            // calls queue repeated toasts, since nothing here deduplicates them.
            main.post {
                // The text is read from resources when the post runs, so it follows the context's
                // configuration at that moment.
                android.widget.Toast.makeText(
                    context,
                    context.getString(R.string.premium_download_throttle_toast),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /** Колбэки доставки WS-событий sync в репозитории chat-core. */
    private fun parentSyncEventCallbacks(
        appContext: android.content.Context,
        runtime: ChatCoreRuntime,
    ): ChatSyncEventCallbacks = ChatSyncEventCallbacks(
        onSubscriptionChanged = { element -> runtime.premiumRepository.onWsEvent(element) },
        onEmojiStatusChanged = emojiStatusChangedCallback(runtime),
        onFolderUpdated = folderUpdatedCallback(runtime),
        onFolderDeleted = folderDeletedCallback(runtime),
        onFoldersReordered = foldersReorderedCallback(runtime),
        onRoomAllowedReactionsChanged = { roomId, allowed -> runtime.chatRepository.onWsRoomAllowedReactionsChanged(roomId, allowed) },
        onRoomAutoDeleteChanged = { roomId, ttl -> runtime.chatRepository.onWsRoomAutoDeleteChanged(roomId, ttl) },
        onVoiceTranscribed = { messageId, text -> runtime.chatRepository.onWsVoiceTranscribed(messageId, text) },
        onMessageTranslated = { messageId, lang, text, source -> runtime.chatRepository.onWsMessageTranslated(messageId, lang, text, source) },
        onScheduledMessageAdded = { element -> runtime.scheduledMessageRepository.onWsAdded(element) },
        onScheduledMessageUpdated = scheduledMessageUpdatedCallback(runtime),
        onScheduledMessageCancelled = scheduledMessageCancelledCallback(runtime),
        onReadReceiptVisibilityChanged = readReceiptVisibilityChangedCallback(runtime),
        onWallpaperChanged = wallpaperChangedCallback(runtime),
        onSelfReadAdvanced = selfReadAdvancedCallback(appContext),
        onMissedCallMessage = missedCallMessageCallback(appContext),
        onFamilyEvent = { payload -> ParentSyncEventConsumer.onFamilyEvent(appContext, payload) },
        onDeviceEvent = { payload -> ParentSyncEventConsumer.onDeviceEvent(appContext, payload) },
    )

    /**
     * Hands out the runtime's client, so any app code injecting OkHttpClient uses the same
     * instance as chat core.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(runtime: ChatCoreRuntime): OkHttpClient = runtime.okHttpClient

    /**
     * Every retrofit.create provider below uses this runtime-owned Retrofit, so app APIs share
     * chat core's base URL source and HTTP client.
     */
    @Provides
    @Singleton
    fun provideRetrofit(runtime: ChatCoreRuntime): Retrofit = runtime.retrofit

    /**
     * Retrofit.create builds a dynamic proxy for the interface. Singleton scope keeps one proxy
     * for the whole app.
     */
    @Provides
    @Singleton
    fun provideAuthApi(retrofit: Retrofit): AuthApi = retrofit.create(AuthApi::class.java)

    /**
     * Same Retrofit-proxy pattern as AuthApi, tied to the runtime's Retrofit.
     */
    @Provides
    @Singleton
    fun provideDevicesApi(retrofit: Retrofit): DevicesApi = retrofit.create(DevicesApi::class.java)

    /**
     * Same Retrofit-proxy pattern as AuthApi, tied to the runtime's Retrofit.
     */
    @Provides
    @Singleton
    fun provideFamilyApi(retrofit: Retrofit): FamilyApi = retrofit.create(FamilyApi::class.java)

    /**
     * Re-exposes the runtime's own ChatApi instead of creating a second proxy, so app code and
     * chat core call through one object.
     */
    @Provides
    @Singleton
    fun provideChatApi(runtime: ChatCoreRuntime): ChatApi = runtime.chatApi

    /**
     * Exposes the same repository that the sync callbacks update, so screens injecting it see
     * WebSocket-driven changes.
     */
    @Provides
    @Singleton
    fun provideChatRepository(runtime: ChatCoreRuntime): ChatRepository = runtime.chatRepository

    /**
     * Re-exposes the runtime's SyncApi instead of creating a second proxy.
     */
    @Provides
    @Singleton
    fun provideSyncApi(runtime: ChatCoreRuntime): SyncApi = runtime.syncApi

    /**
     * Re-exposes the runtime's PremiumApi instead of creating a second proxy.
     */
    @Provides
    @Singleton
    fun providePremiumApi(runtime: ChatCoreRuntime): PremiumApi = runtime.premiumApi

    /**
     * Same instance that receives subscription-changed WebSocket events in
     * parentSyncEventCallbacks.
     */
    @Provides
    @Singleton
    fun providePremiumRepository(runtime: ChatCoreRuntime): PremiumRepository = runtime.premiumRepository

    /**
     * ProfileRepository is built here rather than taken from the runtime. It is given the
     * runtime's userPrefDao, the same DAO object that provideUserPrefDao exposes.
     */
    @Provides
    @Singleton
    fun provideProfileRepository(
        authApi: AuthApi,
        runtime: ChatCoreRuntime,
        log: LogCollector,
    ): ProfileRepository = ProfileRepository(authApi, runtime.userPrefDao, log)

    /**
     * Like ProfileRepository, this shares the runtime's userPrefDao; it uses CallApi for remote
     * data.
     */
    @Provides
    @Singleton
    fun provideCallHistoryRepository(
        callApi: CallApi,
        runtime: ChatCoreRuntime,
        log: LogCollector,
    ): CallHistoryRepository = CallHistoryRepository(callApi, runtime.userPrefDao, log)

    /**
     * Exposes the runtime's DAO so no second Room DAO instance is created.
     */
    @Provides
    @Singleton
    fun provideUserPrefDao(runtime: ChatCoreRuntime): UserPrefDao = runtime.userPrefDao

    /**
     * Exposes the runtime's repository directly.
     */
    @Provides
    @Singleton
    fun provideEmojiStatusRepository(runtime: ChatCoreRuntime): EmojiStatusRepository =
        runtime.emojiStatusRepository

    /**
     * Re-exposes the runtime's WallpaperApi.
     */
    @Provides
    @Singleton
    fun provideWallpaperApi(runtime: ChatCoreRuntime): WallpaperApi = runtime.wallpaperApi

    /**
     * Same instance the wallpaper-changed sync callback is wired against.
     */
    @Provides
    @Singleton
    fun provideWallpaperRepository(runtime: ChatCoreRuntime): WallpaperRepository = runtime.wallpaperRepository

    /**
     * Re-exposes the runtime's folder API.
     */
    @Provides
    @Singleton
    fun provideChatFolderApi(runtime: ChatCoreRuntime): ChatFolderApi = runtime.chatFolderApi

    /**
     * Re-exposes the runtime's folder DAO.
     */
    @Provides
    @Singleton
    fun provideChatFolderDao(runtime: ChatCoreRuntime): ChatFolderDao = runtime.chatFolderDao

    /**
     * Same instance the folder update, delete and reorder sync callbacks are built from.
     */
    @Provides
    @Singleton
    fun provideChatFolderRepository(runtime: ChatCoreRuntime): ChatFolderRepository = runtime.chatFolderRepository

    /**
     * Same instance that receives scheduled-message-added WebSocket events.
     */
    @Provides
    @Singleton
    fun provideScheduledMessageRepository(runtime: ChatCoreRuntime): ScheduledMessageRepository =
        runtime.scheduledMessageRepository

    /**
     * Re-exposes the runtime's event dispatcher.
     */
    @Provides
    @Singleton
    fun provideSyncEventDispatcher(runtime: ChatCoreRuntime): SyncEventDispatcher = runtime.syncEventDispatcher

    /**
     * Re-exposes the runtime's sync repository.
     */
    @Provides
    @Singleton
    fun provideSyncRepository(runtime: ChatCoreRuntime): SyncRepository = runtime.syncRepository

    /**
     * Parent implementation bound to the chat-core interface. Hilt must resolve it before
     * provideChatCoreRuntime can build the runtime.
     */
    @Provides
    @Singleton
    fun provideChatWebSocketAuthProvider(impl: ParentChatWebSocketAuthProvider): ChatWebSocketAuthProvider = impl

    /**
     * Parent URL source bound to the chat-core interface. The runtime's Retrofit and sync take
     * their base URL from it.
     */
    @Provides
    @Singleton
    fun provideChatBaseUrlProvider(impl: ParentChatBaseUrlProvider): ChatBaseUrlProvider = impl

    /**
     * Re-exposes the runtime's sync manager.
     */
    @Provides
    @Singleton
    fun provideChatSyncManager(runtime: ChatCoreRuntime): ChatSyncManager = runtime.chatSyncManager

    /**
     * Re-exposes the runtime's outbox worker.
     */
    @Provides
    @Singleton
    fun provideOutboxWorker(runtime: ChatCoreRuntime): OutboxWorker = runtime.outboxWorker

    /**
     * Re-exposes the runtime's outbox.
     */
    @Provides
    @Singleton
    fun provideChatOutbox(runtime: ChatCoreRuntime): ChatOutbox = runtime.chatOutbox

    /**
     * Same Retrofit-proxy pattern as AuthApi.
     */
    @Provides
    @Singleton
    fun provideContactApi(retrofit: Retrofit): ContactApi = retrofit.create(ContactApi::class.java)

    /**
     * Same Retrofit-proxy pattern as AuthApi.
     */
    @Provides
    @Singleton
    fun provideBotApi(retrofit: Retrofit): BotApi = retrofit.create(BotApi::class.java)

    /**
     * Same Retrofit-proxy pattern; CallHistoryRepository and ParentCallUiHost both use this proxy.
     */
    @Provides
    @Singleton
    fun provideCallApi(retrofit: Retrofit): CallApi = retrofit.create(CallApi::class.java)

    /**
     * Same Retrofit-proxy pattern; LogApi is the transport behind LogCollector.
     */
    @Provides
    @Singleton
    fun provideLogApi(retrofit: Retrofit): LogApi = retrofit.create(LogApi::class.java)

    /**
     * LogCollector sends through ParentLogTransport over LogApi, tagged "Parent". Since LogApi
     * comes from the runtime's Retrofit, building the collector forces the runtime to be built
     * first.
     */
    @Provides
    @Singleton
    fun provideLogCollector(
        logApi: LogApi,
        @ApplicationContext context: android.content.Context,
    ): LogCollector = LogCollector(ParentLogTransport(logApi), context, "Parent")

    /**
     * The call signalling handler resolves its base URL independently of ChatBaseUrlProvider. Each
     * call of the lambda passes a built-in default to BackendUrlSetting.resolve, and auth comes
     * from TokenManager.
     */
    @Provides
    @Singleton
    fun provideCallSignalHandler(
        tokenManager: TokenManager,
        logCollector: LogCollector,
    ): CallSignalHandler = CallSignalHandler(
        auth = callSignalAuthProvider(tokenManager),
        baseUrlProvider = { BackendUrlSetting.resolve("https://api.family.example/") },
        log = callCoreLoggerAdapter(logCollector),
    )

    /**
     * One WebRtcManager for the app, holding the application context rather than an Activity.
     */
    @Provides
    @Singleton
    fun provideWebRtcManager(@ApplicationContext context: android.content.Context): WebRtcManager = WebRtcManager(context)

    /**
     * Binds the Parent CallUiHost implementation. It shares the singleton signal handler and
     * WebRtcManager, so call UI and signalling act on the same call state objects.
     */
    @Provides
    @Singleton
    fun provideCallUiHost(
        @ApplicationContext context: android.content.Context,
        signalHandler: CallSignalHandler,
        webRtcManager: WebRtcManager,
        callApi: CallApi,
        logCollector: LogCollector,
        chatDao: ChatDao,
    ): CallUiHost = ParentCallUiHost(
        context = context,
        signalHandler = signalHandler,
        webRtcManager = webRtcManager,
        callApi = callApi,
        logCollector = logCollector,
        chatDao = chatDao,
    )

    /**
     * Parent probe for which push transports the device supports, logging through LogCollector.
     */
    @Provides
    @Singleton
    fun providePushCapabilityProbe(
        @ApplicationContext context: android.content.Context,
        logCollector: LogCollector,
    ): PushCapabilityProbe = ParentPushCapabilityProbe(context, logCollector)

    /**
     * Persists the chosen push transport using the application context.
     */
    @Provides
    @Singleton
    fun providePushTransportPreferenceStore(
        @ApplicationContext context: android.content.Context,
    ): PushTransportPreferenceStore = ParentPushTransportPreferenceStore(context)

    /**
     * The orchestrator combines the probe and the stored preference. Its log lines go to
     * LogCollector under the "PushOnboarding" tag via PushLogCollectorSink.
     */
    @Provides
    @Singleton
    fun providePushOnboardingOrchestrator(
        probe: PushCapabilityProbe,
        preferences: PushTransportPreferenceStore,
        logCollector: LogCollector,
    ): PushOnboardingOrchestrator = PushOnboardingOrchestrator(
        probe = probe,
        preferences = preferences,
        logger = PushLogCollectorSink(tag = "PushOnboarding", delegate = logCollector),
    )
}
