/*
 * Routes push events for this app into the shared PushNotificationPipeline and
 * PushMessageActionRuntime, supplying app-specific channel settings and dependencies. Each public
 * entry point switches to the application context, pulls singleton dependencies from Hilt through
 * PayloadEntryPoint, and builds a fresh ParentPushHostBridge and log sink for that call. The only
 * state kept between calls is the fixed config. Payload handling and message actions pass the
 * config with current notification preferences, while the incoming-ring and missed-call paths pass
 * the base config. Cancelling a room's notification goes through MessageNotificationTracker, using
 * the same notificationBaseId as the config.
 */
package ru.selnenor.data.push

import android.content.Context

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import java.time.OffsetDateTime

import kotlinx.coroutines.runBlocking

import ru.selnenor.R
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.chat.core.database.MessageWriter
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatOutbox
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.data.ContactInboxState
import ru.selnenor.data.TokenManager
import ru.selnenor.data.session.UserSessionWiper
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.notification.MessageNotificationTracker
import ru.selnenor.push.core.notification.PushMessageActionEnvironment
import ru.selnenor.push.core.notification.PushMessageActionRuntime
import ru.selnenor.push.core.notification.PushNotificationConfig
import ru.selnenor.push.core.notification.PushNotificationPipeline

/**
 * Здесь общий push-контракт подключается через типизированные зависимости Hilt.
 */
object ParentPushPayloadHandler {
    /** Пропущенные звонки из синхронизации старше трёх суток не показываются. */
    private const val MISSED_CALL_SYNC_MAX_AGE_MS = 3L * 24L * 60L * 60L * 1000L

    /**
     * Tag attached to every PushLogCollectorSink created in this object.
     */
    private const val TAG = "PushPayloadHandler"

    /**
     * Hilt entry point resolved against the singleton component, which lets this non-injected
     * object fetch app-wide dependencies on demand.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface PayloadEntryPoint {

        fun callSignalHandler(): CallSignalHandler

        fun tokenManager(): TokenManager

        fun contactInboxState(): ContactInboxState

        fun userSessionWiper(): UserSessionWiper

        fun messageWriter(): MessageWriter

        fun chatOutbox(): ChatOutbox

        fun chatRepository(): ChatRepository

        fun chatSyncManager(): ChatSyncManager

        fun mediaDownloadManager(): MediaDownloadManager

        fun logCollector(): LogCollector

    }

    /**
     * Fixed channel and notification settings shared by every entry point; notificationBaseId is
     * also passed to MessageNotificationTracker when a room's notifications are cancelled.
     */
    private val config = PushNotificationConfig(
        messagesChannelId = "gotify_messages_parent",
        silentMessagesChannelId = "gotify_messages_parent_silent",
        callsChannelId = "selnenor_calls_v3",
        messagesChannelName = "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0412\u0441\u0435\u043c\u044c\u0435",
        silentMessagesChannelName = "\u0422\u0438\u0445\u0438\u0435 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
        silentMessagesChannelDescription = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f, \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0435 \u0431\u0435\u0437 \u0437\u0432\u0443\u043a\u0430",
        callsChannelName = "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435 \u0437\u0432\u043e\u043d\u043a\u0438",
        missedCallsChannelId = "selnenor_missed_calls_v2",
        missedCallsChannelName = "\u041f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u043d\u044b\u0435 \u0437\u0432\u043e\u043d\u043a\u0438",
        notificationBaseId = 5000,
        smallIconRes = R.mipmap.ic_launcher,
        callWakeLockTag = "selnenor:incoming_call",
        foregroundMessagesChannelId = "gotify_messages_parent_fg",
        foregroundMessagesChannelName = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f (\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043e\u0442\u043a\u0440\u044b\u0442\u043e)",
        audibleCallsChannelId = "selnenor_calls_audible_v1",
        audibleCallsChannelName = "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435 \u0437\u0432\u043e\u043d\u043a\u0438 (\u0440\u0435\u0437\u0435\u0440\u0432)",
        legacyMissedCallsChannelIds = listOf("selnenor_missed_calls")
    )

    /**
     * Copies the base config with a fresh snapshot of the chat notification preferences and the
     * localized hidden-preview text. It is rebuilt on each call, so a preference change applies
     * from the next push.
     */
    private fun configWithPrefs(context: Context): PushNotificationConfig = config.copy(
        chatPrefs = NotificationPrefs.snapshot(context),
        hiddenPreviewText = context.getString(R.string.notif_hidden_preview_text)
    )

    /**
     * Показ входящего вызова по нативному пути.
     */
    fun presentIncomingCallRing(
        context: Context,
        callId: String,
        callerId: String,
        callerName: String,
        callType: String,
        roomId: String
    ) {
        // Each entry point uses the application context, which is what
        // EntryPointAccessors.fromApplication is given and what outlives the caller's context.
        val app = context.applicationContext
        val ep =
            EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        val log = ep.logCollector()
        // The base config is passed here, so presenting a ring reads no chat preference snapshot.
        PushNotificationPipeline.presentIncomingCallRing(
            context = app,
            config = config,
            hostBridge = buildHostBridge(app, ep, log),
            logSink = PushLogCollectorSink(TAG, log),
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            callType = callType,
            roomId = roomId
        )
    }

    fun handle(context: Context, jsonText: String, transport: PushTransport, activeRoomId: String?) {
        val app = context.applicationContext
        val ep =
            EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        val log = ep.logCollector()
        // Blocks the calling thread until the stored user id is read, because the pipeline needs
        // it as currentUserId before it processes the payload.
        val localUserId = runBlocking { ep.tokenManager().getUserIdSync() }
        // System events in the payload go to ParentPushSystemEventDelegate, which receives the
        // inbox state, token manager and session wiper for that purpose.
        PushNotificationPipeline.handle(
            context = app,
            jsonText = jsonText,
            transport = transport,
            activeRoomId = activeRoomId,
            currentUserId = localUserId,
            config = configWithPrefs(app),
            hostBridge = buildHostBridge(app, ep, log),
            logSink = PushLogCollectorSink(TAG, log),
            systemDelegate = ParentPushSystemEventDelegate(
                context = app,
                contactInboxState = ep.contactInboxState(),
                tokenManager = ep.tokenManager(),
                userSessionWiper = ep.userSessionWiper(),
                log = log
            )
        )
    }

    /**
     * Уведомление о пропущенном звонке из сообщения `call`, полученного через синхронизацию.
     * Групповые и слишком старые звонки пропускаются.
     */
    fun presentMissedCallFromSync(context: Context, msg: Message) {
        // Only messages that carry call data are handled, and group calls return early at the next
        // check.
        val call = msg.call ?: return
        if (call.isGroup) return
        // A createdAt that is null or not an ISO offset date-time gives null here. The age check
        // is then skipped, so the notification is still shown.
        val createdMs = runCatching {
            OffsetDateTime.parse(msg.createdAt).toInstant().toEpochMilli()
        }.getOrNull()
        // The limit is 259,200,000 ms. A call created four days ago is 345,600,000 ms old and
        // returns here, while one created two days ago proceeds.
        if (createdMs != null && System.currentTimeMillis() - createdMs > MISSED_CALL_SYNC_MAX_AGE_MS) {
            return
        }
        val app = context.applicationContext
        val ep = EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        val log = ep.logCollector()
        // Missing fields get defaults: an empty call id, the word for a call as caller name when
        // the sender name is null or blank, and audio as the call type.
        PushNotificationPipeline.presentMissedCallFromSync(
            context = app,
            config = config,
            hostBridge = buildHostBridge(app, ep, log),
            logSink = PushLogCollectorSink(TAG, log),
            callId = call.callId.orEmpty(),
            callerId = msg.senderId,
            callerName = msg.senderName?.takeIf { it.isNotBlank() } ?: "Звонок",
            callType = call.callType ?: "audio",
            roomId = msg.roomId
        )
    }

    /**
     * Builds a bridge only to forward a sync request carrying the given reason.
     */
    fun requestChatSync(context: Context, reason: String) {
        val app = context.applicationContext
        val ep = EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        buildHostBridge(
            appContext = app,
            deps = ep,
            log = ep.logCollector()
        ).requestChatSync(reason)
    }

    /**
     * Only callSignalHandler is required. The chat sync manager, repository and media download
     * manager become null if obtaining them throws, so a bridge can still be built for the call
     * paths.
     */
    private fun buildHostBridge(
        appContext: Context,
        deps: PayloadEntryPoint,
        log: LogCollector
    ): ParentPushHostBridge {
        return ParentPushHostBridge(
            context = appContext,
            log = log,
            callSignalHandler = deps.callSignalHandler(),
            chatSyncManager = runCatching { deps.chatSyncManager() }.getOrNull(),
            chatRepository = runCatching { deps.chatRepository() }.getOrNull(),
            mediaDownloadManager = runCatching { deps.mediaDownloadManager() }.getOrNull()
        )
    }

    /**
     * Registers one action environment whose host is backed by the message writer, outbox,
     * repository and token manager. The preferences snapshot inside the config is taken once, at
     * install time.
     */
    fun installMessageActions(context: Context) {
        val app = context.applicationContext
        val ep = EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        val log = ep.logCollector()
        PushMessageActionRuntime.install(
            env = PushMessageActionEnvironment(
                config = configWithPrefs(app),
                hostBridge = buildHostBridge(app, ep, log),
                logSink = PushLogCollectorSink(TAG, log),
                host = ParentPushMessageActionHost(
                    messageWriter = ep.messageWriter(),
                    chatOutbox = ep.chatOutbox(),
                    chatRepository = ep.chatRepository(),
                    tokenManager = ep.tokenManager(),
                    log = log
                )
            )
        )
    }

    /**
     * Снимает локальное push-уведомление чата. Это не удаление сообщений.
     */
    fun cancelChatNotification(context: Context, roomId: String, reason: String) {
        // Blank room ids return at once, without calling the tracker.
        if (roomId.isBlank()) return
        val app = context.applicationContext
        // Logging happens only when the tracker reports that it cancelled something for this room.
        // Otherwise the method returns quietly without resolving the entry point.
        if (!MessageNotificationTracker.cancelRoom(app, config.notificationBaseId, roomId)) return
        val ep = EntryPointAccessors.fromApplication(app, PayloadEntryPoint::class.java)
        PushLogCollectorSink(TAG, ep.logCollector()).info(
            "push_chat_notification_cancelled",
            mapOf("room_id" to roomId, "reason" to reason)
        )
    }
}
