/*
 * Builds the chat core's object graph from a single ChatCoreConfig. An authenticated OkHttp client
 * feeds Retrofit and the API interfaces, and a database opened through DbKeyManager feeds the DAOs
 * and MessageWriter. Both then feed the repositories and the sync, outbox, media and prefetch
 * components. Every component is a Kotlin lazy property, so it is created on first read, once per
 * runtime, and the dependencies it touches are built recursively in that order. The DAO getters
 * are the exception: they are not cached and ask the database again on every read.
 */
package ru.selnenor.chat.core.runtime

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser

import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import ru.selnenor.chat.core.api.ChatApi
import ru.selnenor.chat.core.api.WallpaperApi
import ru.selnenor.chat.core.auth.SharedAuthInterceptor
import ru.selnenor.chat.core.auth.SharedTokenAuthenticator
import ru.selnenor.chat.core.database.AppChatDatabase
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.folder.ChatFolderApi
import ru.selnenor.chat.core.folder.ChatFolderRepository
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.media.HttpMediaReceiptSender
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.PublicMediaArchiver
import ru.selnenor.chat.core.model.InlineKeyboardMarkup
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager
import ru.selnenor.chat.core.premium.EmojiStatusRepository
import ru.selnenor.chat.core.premium.PremiumApi
import ru.selnenor.chat.core.premium.PremiumRepository
import ru.selnenor.chat.core.premium.WallpaperRepository
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore
import ru.selnenor.chat.core.security.DbKeyManager
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.ChatOutboxExecutor
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.core.sync.OutboxExecutor
import ru.selnenor.chat.core.sync.OutboxNetworkMonitor
import ru.selnenor.chat.core.sync.OutboxWorker
import ru.selnenor.chat.core.sync.SyncApi
import ru.selnenor.chat.core.sync.SyncEventDispatcher
import ru.selnenor.chat.core.sync.SyncRepository

/**
 * Композиция всех чат-компонентов (OkHttp → Retrofit/Api → DB → репозитории → sync/outbox/media/prefetch).
 *
 * Lazy-геттеры зависят только от [config] и контекста приложения.
 */
class ChatCoreRuntime private constructor(internal val config: ChatCoreConfig) {

    /**
     * Keeps the application context rather than whatever context the config carried, because every
     * long-lived component below holds on to it.
     */
    private val appContext: Context = config.context.applicationContext
    private val logger: ChatCoreLogger = config.logger

    // ===== Networking =====

    val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        // The logging interceptor is added before the auth interceptor, and OkHttp runs
        // application interceptors in the order they were added. The logged request headers
        // therefore do not include what SharedAuthInterceptor adds afterwards.
        if (config.logHttpHeaders) {
            builder.addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.HEADERS
            })
        }
        // OkHttp consults the authenticator when a response asks for authentication. The base URL
        // is passed as a lambda so the authenticator reads the current value each time instead of
        // the value at build time.
        builder
            .addInterceptor(SharedAuthInterceptor(config.tokenProvider, sendDeviceId = config.hasDeviceUid))
            .authenticator(SharedTokenAuthenticator(
                config.tokenProvider,
                baseUrlSupplier = { config.baseUrlProvider.baseUrl() },
                logger = config.authenticatorLogger ?: ChatCoreLogger.AndroidLogger,
                tokenRefresh = config.tokenRefresh,
                tokenRefreshRetry = config.tokenRefreshRetry,
            ))
            .connectTimeout(config.connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(config.readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(config.writeTimeoutSeconds, TimeUnit.SECONDS)
            .callTimeout(config.callTimeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    /** Streaming/микрофайловый OkHttp для медиа: без total call-timeout, read/write 30 сек. */
    val mediaStreamingOkHttpClient: OkHttpClient by lazy {
        // newBuilder shares the parent's connection pool and dispatcher and keeps its interceptors
        // and authenticator, so media requests stay authenticated. A callTimeout of 0 means no
        // overall limit.
        okHttpClient.newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val gson: Gson by lazy {
        // This plain Gson has no custom adapter and parses the unwrapped object below. Calling the
        // outer gson there would re-enter this same deserializer for the same type without end.
        val gson = Gson()
        GsonBuilder()
            .registerTypeAdapter(
                InlineKeyboardMarkup::class.java,
                object : JsonDeserializer<InlineKeyboardMarkup> {
                    override fun deserialize(
                        json: JsonElement,
                        typeOfT: Type,
                        context: JsonDeserializationContext
                    ): InlineKeyboardMarkup {
                        // Разметка может прийти как JSON-объект или как строка с JSON внутри.
                        val obj = if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
                            // A string that is not valid JSON throws a JsonSyntaxException, and
                            // valid JSON that is not an object throws an IllegalStateException
                            // from asJsonObject. Either error leaves the surrounding
                            // deserialization.
                            JsonParser().parse(json.asString).asJsonObject
                        } else {
                            json.asJsonObject
                        }
                        // Nested fields are read by the plain Gson, so only the top-level
                        // InlineKeyboardMarkup value gets the string-unwrapping treatment.
                        return gson.fromJson(obj, InlineKeyboardMarkup::class.java)
                    }
                }
            )
            .create()
    }

    /**
     * baseUrl() is read once, when Retrofit is first built. Every API below keeps that URL even if
     * the provider later returns another, unlike the lambdas handed to the other components.
     * Retrofit rejects a base URL whose path does not end in a slash.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(config.baseUrlProvider.baseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Each API is a Retrofit proxy, created once and shared by every repository that takes it.
     */
    val chatApi: ChatApi by lazy { retrofit.create(ChatApi::class.java) }
    val syncApi: SyncApi by lazy { retrofit.create(SyncApi::class.java) }
    val premiumApi: PremiumApi by lazy { retrofit.create(PremiumApi::class.java) }
    val wallpaperApi: WallpaperApi by lazy { retrofit.create(WallpaperApi::class.java) }
    val chatFolderApi: ChatFolderApi by lazy { retrofit.create(ChatFolderApi::class.java) }

    // ===== Database =====

    val dbKeyManager: DbKeyManager by lazy { DbKeyManager(appContext, logger) }

    /**
     * Reading database first builds dbKeyManager through its own lazy property and then opens the
     * database named config.dbName.
     */
    val database: AppChatDatabase by lazy {
        AppChatDatabase.build(appContext, dbKeyManager, logger, config.dbName)
    }

    val messageWriter: MessageWriter by lazy { MessageWriter(database, logger) }

    /**
     * These are plain getters rather than lazy properties, so each read calls the matching DAO
     * method on the already-built database.
     */
    val messageDao get() = database.messageDao()
    val chatDao get() = database.chatDao()
    val attachmentDao get() = database.attachmentDao()
    val chatStateDao get() = database.chatStateDao()
    val syncStateDao get() = database.syncStateDao()
    val outboxDao get() = database.outboxDao()
    val messageTranslationDao get() = database.messageTranslationDao()
    val scheduledMessageDao get() = database.scheduledMessageDao()
    val userPrefDao get() = database.userPrefDao()
    val chatFolderDao get() = database.chatFolderDao()

    // ===== Repositories =====

    val chatRepository: ChatRepository by lazy {
        // The repository reuses the main OkHttp client for its socket, and the Gson instance that
        // carries the keyboard-markup adapter.
        ChatRepository(
            api = chatApi,
            writer = messageWriter,
            chatDao = chatDao,
            messageDao = messageDao,
            logger = logger,
            chatDraftDao = database.chatDraftDao(),
            gson = gson,
            socketClient = okHttpClient,
            baseUrlProvider = { config.baseUrlProvider.baseUrl() },
        )
    }

    val premiumRepository: PremiumRepository by lazy { PremiumRepository(premiumApi, logger) }

    val emojiStatusRepository: EmojiStatusRepository by lazy {
        EmojiStatusRepository(premiumApi, userPrefDao, logger)
    }

    val wallpaperRepository: WallpaperRepository by lazy {
        WallpaperRepository(wallpaperApi, chatDao, userPrefDao, logger)
    }

    val chatFolderRepository: ChatFolderRepository by lazy {
        ChatFolderRepository(chatFolderApi, chatFolderDao, logger)
    }

    val scheduledMessageRepository: ScheduledMessageRepository by lazy {
        ScheduledMessageRepository(chatApi, scheduledMessageDao, logger)
    }

    val syncEventDispatcher: SyncEventDispatcher by lazy {
        // Callbacks строятся фабрикой из конфига, которой передаётся сам runtime.
        val cb = config.syncEventCallbacks(this)
        // Callbacks wrapped as p?.let drop null payloads, so the config's handlers only ever see
        // non-null values. For example, onFolderUpdated(null) does nothing. The remaining
        // callbacks are passed straight through.
        SyncEventDispatcher(
            writer = messageWriter,
            chatDao = chatDao,
            logger = logger,
            currentUserIdProvider = config.currentUserIdProvider,
            onSubscriptionChanged = cb.onSubscriptionChanged,
            onEmojiStatusChanged = cb.onEmojiStatusChanged,
            onFolderUpdated = { p -> p?.let { cb.onFolderUpdated(it) } },
            onFolderDeleted = { p -> p?.let { cb.onFolderDeleted(it) } },
            onFoldersReordered = { p -> p?.let { cb.onFoldersReordered(it) } },
            onRoomAllowedReactionsChanged = cb.onRoomAllowedReactionsChanged,
            onRoomAutoDeleteChanged = cb.onRoomAutoDeleteChanged,
            onVoiceTranscribed = cb.onVoiceTranscribed,
            onMessageTranslated = cb.onMessageTranslated,
            onScheduledMessageAdded = { p -> p?.let { cb.onScheduledMessageAdded(it) } },
            onScheduledMessageUpdated = { p -> p?.let { cb.onScheduledMessageUpdated(it) } },
            onScheduledMessageCancelled = { p -> p?.let { cb.onScheduledMessageCancelled(it) } },
            onReadReceiptVisibilityChanged = cb.onReadReceiptVisibilityChanged,
            onWallpaperChanged = { p -> p?.let { cb.onWallpaperChanged(it) } },
            onSelfReadAdvanced = cb.onSelfReadAdvanced,
            onMissedCallMessage = cb.onMissedCallMessage,
            onFamilyEvent = { p -> p?.let { cb.onFamilyEvent(it) } },
            onDeviceEvent = { p -> p?.let { cb.onDeviceEvent(it) } },
        )
    }

    val syncRepository: SyncRepository by lazy {
        SyncRepository(syncApi, syncStateDao, syncEventDispatcher, logger)
    }

    val chatSyncManager: ChatSyncManager by lazy {
        // requireNotNull throws IllegalArgumentException on first read when no
        // webSocketAuthProvider is set. A lazy initializer that throws stores nothing, so every
        // later read throws again.
        ChatSyncManager(
            context = appContext,
            authProvider = requireNotNull(config.webSocketAuthProvider) {
                "ChatCoreConfig.webSocketAuthProvider не задан — live-sync (ChatSyncManager) недоступен этому хосту"
            },
            baseUrlProvider = config.baseUrlProvider,
            dispatcher = syncEventDispatcher,
            syncRepository = syncRepository,
            okHttpClient = okHttpClient,
            logger = logger
        )
    }

    // ===== Outbox =====

    /**
     * Исполнитель outbox-сообщений. Если хост не задал свой — fallback на
     * [ChatOutboxExecutor], который отсылает всё через [chatRepository].
     */
    val outboxExecutor: OutboxExecutor by lazy {
        // A host-supplied executor replaces the default completely, and the default's dependencies
        // are then never built by this property.
        config.outboxExecutor ?: ChatOutboxExecutor(
            chatRepository = chatRepository,
            messageWriter = messageWriter,
            logger = logger
        )
    }

    val outboxWorker: OutboxWorker by lazy {
        // The network monitor is registered once, when the worker is first created. Its callback
        // calls onNetworkAvailable on this same worker.
        val worker = OutboxWorker(
            outboxDao = outboxDao,
            executor = outboxExecutor,
            logger = logger
        )
        // Ошибка регистрации слушателя сети не фатальна — только логируется.
        runCatching { OutboxNetworkMonitor(appContext) { worker.onNetworkAvailable() }.register() }
            .onFailure { logger.w("ChatCoreRuntime", "event=outbox_network_monitor_failed err=${it.message}") }
        // The worker is returned even when registration failed; it then gets no network-triggered
        // calls from the monitor.
        worker
    }

    val chatOutbox: ChatOutbox by lazy {
        // kick resolves outboxWorker only when it is invoked. Building chatOutbox therefore does
        // not create the worker or register the network monitor until the first kick.
        ChatOutbox(outboxDao, kick = { outboxWorker.kick() })
    }

    // ===== Media =====

    val mediaArchiver: MediaArchiver by lazy {
        // A host-supplied archiver wins; otherwise PublicMediaArchiver is used with the
        // application context.
        config.mediaArchiver ?: PublicMediaArchiver(appContext)
    }

    val mediaReceiptSender: MediaReceiptSender by lazy {
        // The default sender shares the main OkHttp client and reads the token and base URL from
        // the config.
        config.mediaReceiptSender ?: HttpMediaReceiptSender(
            okHttp = okHttpClient,
            tokenProvider = config.tokenProvider,
            baseUrlProvider = config.baseUrlProvider,
            logger = logger
        )
    }

    val mediaDownloadManager: MediaDownloadManager by lazy {
        // Media files live under the app-private files directory, in chat_media.
        val mediaRoot = File(appContext.filesDir, "chat_media")
        // isPremiumProvider reads premiumRepository on every call, so the premium check follows
        // the repository's current state. openInput parses the string as a Uri, and any exception
        // from opening it becomes null, just like a null stream.
        val manager = MediaDownloadManager(
            baseDir = mediaRoot,
            client = okHttpClient,
            tokenProvider = config.tokenProvider,
            baseUrlProvider = { config.baseUrlProvider.baseUrl() },
            logger = logger,
            archiver = mediaArchiver,
            receiptSender = mediaReceiptSender,
            isPremiumProvider = { premiumRepository.current.isPremium },
            onThrottledMediaAttempt = config.onMediaThrottleNotice,
            openInput = { uri ->
                runCatching { appContext.contentResolver.openInputStream(Uri.parse(uri)) }.getOrNull()
            }
        )
        // При создании менеджера чистим осиротевшие файлы и запускаем перенос legacy-медиа в Галерею.
        manager.cleanupOrphans()
        manager.migrateLegacyToGalleryAsync()
        // cleanupOrphans has already returned by the time the manager is handed out, so its cost
        // falls on whichever thread first reads this property.
        manager
    }

    // ===== Prefetch / scroll =====

    val chatPrefetchManager: ChatPrefetchManager by lazy {
        // Without an explicit provider, the user counts as authenticated whenever the token
        // provider's access token is non-null. That check is evaluated on each call rather than
        // once.
        ChatPrefetchManager(
            chatDao = chatDao,
            chatRepository = chatRepository,
            logger = logger,
            isAuthenticated = config.isAuthenticatedProvider
                ?: { config.tokenProvider.accessToken != null },
            prefetchStateDao = database.chatPrefetchStateDao()
        )
    }

    val chatScrollPositionStore: ChatScrollPositionStore by lazy {
        // The scroll store takes only the application context and no database or network
        // dependency.
        ChatScrollPositionStore(appContext)
    }

    /**
     * The constructor is private, so build is the only way in. Each call makes an independent
     * runtime with its own lazy clients, database and workers.
     */
    companion object {
        /** Фабрика. */
        fun build(config: ChatCoreConfig): ChatCoreRuntime = ChatCoreRuntime(config)
    }
}
