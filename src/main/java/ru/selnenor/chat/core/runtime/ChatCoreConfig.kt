package ru.selnenor.chat.core.runtime

import android.content.Context
import ru.selnenor.chat.core.auth.TokenProvider
import ru.selnenor.chat.core.logging.ChatCoreLogger
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.sync.ChatBaseUrlProvider
import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider
import ru.selnenor.chat.core.sync.OutboxExecutor

/**
 * Default for connectTimeoutSeconds. All four timeout defaults here are in seconds.
 */
const val DEFAULT_HTTP_CONNECT_TIMEOUT_SECONDS = 30L

/**
 * Default for writeTimeoutSeconds: 600 s is 10 minutes, the same as the read default.
 */
const val DEFAULT_HTTP_WRITE_TIMEOUT_SECONDS = 600L

/**
 * Default for readTimeoutSeconds: 600 s is 10 minutes.
 */
const val DEFAULT_HTTP_READ_TIMEOUT_SECONDS = 600L

/**
 * Default for callTimeoutSeconds: 900 s is 15 minutes. It is kept above the 600 s read and write
 * defaults, so a long read or write phase can use its full limit before the whole-call limit
 * fires.
 */
const val DEFAULT_HTTP_CALL_TIMEOUT_SECONDS = 900L

/**
 * Конфигурация для инициализации [ChatCoreRuntime].
 *
 * @param context Android Context.
 * @param baseUrlProvider источник URL бэкенда — см. [ChatBaseUrlProvider].
 * @param tokenProvider источник токена — см. [TokenProvider].
 * @param logger логгер — см. [ChatCoreLogger].
 * @param dbName имя файла БД (по умолчанию `chat.db`).
 * @param webSocketAuthProvider источник авторизации для WebSocket — см. [ChatWebSocketAuthProvider]; может быть `null`.
 * @param outboxExecutor исполнитель задач из outbox — см. [OutboxExecutor]; может быть `null`.
 * @param mediaArchiver архиватор медиа — см. [MediaArchiver]; может быть `null`.
 * @param mediaReceiptSender отправитель подтверждений о медиа — см. [MediaReceiptSender]; может быть `null`.
 * @param currentUserIdProvider возвращает id текущего пользователя (по умолчанию `null`).
 * @param hasDeviceUid хост отдаёт id устройства через [TokenProvider.deviceId]; только тогда
 *   запросы несут его в `X-Device-Id`.
 * @param tokenRefresh обновляет токены сессии хоста (true — новые сохранены); аутентификатор
 *   runtime зовёт его на 401, хост выполняет такие вызовы по одному. `null` — аутентификатор
 *   обновляет сам через `auth/refresh`.
 * @param tokenRefreshRetry вторая попытка обновления, когда [tokenRefresh] не удался.
 */
class ChatCoreConfig(
    val context: Context,
    val baseUrlProvider: ChatBaseUrlProvider,
    val tokenProvider: TokenProvider,
    val logger: ChatCoreLogger,
    val dbName: String = "chat.db",
    val webSocketAuthProvider: ChatWebSocketAuthProvider? = null,
    val outboxExecutor: OutboxExecutor? = null,
    val mediaArchiver: MediaArchiver? = null,
    val mediaReceiptSender: MediaReceiptSender? = null,
    val currentUserIdProvider: suspend () -> String? = { null },
    val hasDeviceUid: Boolean = false,
    val tokenRefresh: (suspend () -> Boolean)? = null,
    val tokenRefreshRetry: (suspend () -> Boolean)? = null,
    val syncEventCallbacks: (ChatCoreRuntime) -> ChatSyncEventCallbacks = { ChatSyncEventCallbacks() },
    val isAuthenticatedProvider: (suspend () -> Boolean)? = null,
    val onMediaThrottleNotice: () -> Unit = {},
    /**
     * Логгер [ChatAuthenticator]; `null` — не задан.
     */
    val authenticatorLogger: ChatCoreLogger? = null,
    /**
     * Включает логирование HTTP-заголовков. По умолчанию false.
     */
    val logHttpHeaders: Boolean = false,
    val connectTimeoutSeconds: Long = DEFAULT_HTTP_CONNECT_TIMEOUT_SECONDS,
    val readTimeoutSeconds: Long = DEFAULT_HTTP_READ_TIMEOUT_SECONDS,
    val writeTimeoutSeconds: Long = DEFAULT_HTTP_WRITE_TIMEOUT_SECONDS,
    val callTimeoutSeconds: Long = DEFAULT_HTTP_CALL_TIMEOUT_SECONDS,
)
