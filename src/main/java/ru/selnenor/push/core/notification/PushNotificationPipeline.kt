/*
 * Turns a raw push payload into Android notifications by parsing it into an envelope and routing
 * it through a fixed order of branches: probe, media re-upload, a chat self-sender and dedupe
 * gate, the system delegate, 1:1 call, group call, chat delivery, and finally a generic message.
 * Each branch either returns or falls through to the next. Call, group-call and chat branches take
 * a deliver-or-ignore plan from PushNotificationOrchestrator and get intents, conversation data,
 * foreground state and the ring foreground service from PushHostBridge. Three dedupe trackers and
 * a message counter live in this singleton, so every caller shares them for the life of the
 * process. The other public entry points let the WebSocket ring, sync-detected missed calls and
 * inline replies reuse the same builders.
 */
package ru.selnenor.push.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat

import ru.selnenor.push.core.CallDeliveryPlan
import ru.selnenor.push.core.CallPushPayload
import ru.selnenor.push.core.ChatDeliveryPlan
import ru.selnenor.push.core.GroupCallDeliveryPlan
import ru.selnenor.push.core.GroupCallPushPayload
import ru.selnenor.push.core.PushCallBusyState
import ru.selnenor.push.core.PushCallNotificationIntentSpec
import ru.selnenor.push.core.PushChatConversationSpec
import ru.selnenor.push.core.PushDedupeTracker
import ru.selnenor.push.core.PushGroupCallNotificationIntentSpec
import ru.selnenor.push.core.PushHostBridge
import ru.selnenor.push.core.PushLogSink
import ru.selnenor.push.core.PushMessageNotificationIntentSpec
import ru.selnenor.push.core.PushNotificationOrchestrator
import ru.selnenor.push.core.PushPayloadParser
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.probe.PushProbeTracker

/**
 * Обработка входящих push'ей: разбор payload'а, дедупликация и показ уведомлений.
 *
 * Последовательность для входящего push'а:
 * 1. [createNotificationChannels] — создаёт/мигрирует все каналы.
 * 2. [PushPayloadParser.parse] разбирает сырой jsonText в PushEnvelope.
 * 3. probe / media-reupload — передаются хосту, уведомление не показывается.
 * 4. chat / system / call / group call — дедупликация по id ([PushDedupeTracker]),
 *    отброс устаревших звонков, вызовы [PushHostBridge] и показ уведомления.
 * Исключение при обработке логируется warn'ом и не пробрасывается.
 */
object PushNotificationPipeline {

    /** Call-push'и старше этого возраста считаются протухшими и не показываются. */
    private const val CALL_PUSH_MAX_AGE_MS = 60_000L

    /** NotificationId уведомления входящего звонка. */
    private const val CALL_NOTIFICATION_ID = 7001

    /** NotificationId уведомления группового звонка. */
    private const val GROUP_CALL_NOTIFICATION_ID = 7201

    // Base notification IDs for "missed call" notifications.
    private const val MISSED_CALL_NOTIFICATION_ID_BASE = 7301
    /**
     * Size of the missed-call id window: ids run from the base up to base + 99, so at most 100
     * callers can hold separate missed-call notices, and callers whose key hashes land on the same
     * slot share one.
     */
    private const val MISSED_CALL_ID_RANGE = 100

    /** Таймаут уведомления входящего звонка и wake lock'а, мс. */
    private const val CALL_TIMEOUT_MS = 30_000L

    /**
     * Cap on messages kept in a room's MessagingStyle history: postChatNotification keeps 24 old
     * messages plus the new one, or 25 old ones when nothing new is added.
     */
    private const val MAX_STYLE_MESSAGES = 25

    /**
     * Keyed by chat messageId whatever transport delivered it, so a repeated delivery of the same
     * message stops in handle before any notification is posted.
     */
    private val messageDedupeTracker = PushDedupeTracker()
    /**
     * Holds both raw callIds for rings and "missed:"-prefixed ids for missed-call notices. A ring
     * and its later missed notice therefore never block each other, while a push cancel and a sync
     * report for the same callId do.
     */
    private val callDedupeTracker = PushDedupeTracker()
    /**
     * Keyed by "callId:sentAtMs", so an exact repeat is dropped while the same call pushed again
     * with a new sentAtMs passes.
     */
    private val groupCallDedupeTracker = PushDedupeTracker()

    /**
     * Entry point for one push. currentUserId feeds the self-sender check and the orchestrator
     * plans, and activeRoomId goes only to the chat plan. Every exception thrown inside the try
     * block is caught and logged as push_parse_failed, whichever step raised it, so a failure
     * while building a notification is also reported under that name.
     */
    fun handle(
        context: Context,
        jsonText: String,
        transport: PushTransport,
        activeRoomId: String?,
        currentUserId: String?,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        systemDelegate: PushSystemEventDelegate,
    ) {
        // Every builder below gets the application context, which is why the foreground group-call
        // screen is started with FLAG_ACTIVITY_NEW_TASK.
        val appContext = context.applicationContext
        val variantWire = hostBridge.appVariant.wireName
        val transportWire = transport.wireName
        // Runs outside the try block, so an exception from channel creation reaches the caller
        // instead of the warn log. Running it first means every channel id a later branch posts to
        // is registered before any notify.
        createNotificationChannels(appContext, config)
        try {
            // Parse errors thrown here land in the catch at the bottom and are logged with the
            // exception class name and message.
            val envelope = PushPayloadParser.parse(jsonText)
            logSink.info(
                "push_received",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "title" to envelope.title,
                    "has_chat" to (envelope.chat != null).toString(),
                    "has_call" to (envelope.call != null).toString(),
                    "has_system" to (envelope.system != null).toString(),
                ),
            )

            // A probe wins over everything else in the envelope: it is only recorded with
            // PushProbeTracker, and no notification is shown.
            envelope.probe?.let { probe ->
                logSink.info(
                    "push_probe_received",
                    mapOf(
                        "transport" to transportWire,
                        "variant" to variantWire,
                        "probe_id" to probe.probeId,
                    ),
                )
                PushProbeTracker.onProbeReceived(probe.probeId)
                return
            }

            // A media re-upload request is handed to the host by messageId and also ends
            // processing, so any chat or call content in the same envelope is ignored.
            envelope.mediaReupload?.let { request ->
                logSink.info(
                    "media_reupload_push",
                    mapOf(
                        "transport" to transportWire,
                        "variant" to variantWire,
                        "message_id" to request.messageId,
                    ),
                )
                hostBridge.onMediaReuploadRequested(request.messageId)
                return
            }

            // Early chat gate, run before the system and call branches. A message from the current
            // user, or one whose messageId markIfNew reports as not new, ends handling for the
            // whole envelope. A message that passes is marked here, so the chat delivery further
            // down does not consult the tracker again.
            envelope.chat?.let { chat ->
                val senderId = chat.senderId.orEmpty()
                // A missing sender id skips the self check; only a non-empty id equal to
                // currentUserId is treated as the user's own message.
                if (senderId.isNotEmpty()) {
                    if (senderId == currentUserId) {
                        logSink.warn(
                            "chat_push_ignored",
                            mapOf(
                                "transport" to transportWire,
                                "variant" to variantWire,
                                "reason" to "self_sender",
                                "sender_id" to senderId,
                            ),
                        )
                        return
                    }
                }

                val chatMessageId = chat.messageId.orEmpty()
                if (!messageDedupeTracker.markIfNew(chatMessageId)) {
                    logSink.info(
                        "push_dedupe_hit",
                        mapOf(
                            "transport" to transportWire,
                            "variant" to variantWire,
                            "kind" to "chat",
                            "message_id" to chatMessageId,
                        ),
                    )
                    return
                }
            }

            // The delegate owns system pushes. Stop ends handling, and Fallthrough continues to
            // the call, group-call and chat branches. The two request outcomes post a generic
            // notification whose tap intent opens contacts or guardian approvals with the request
            // id.
            envelope.system?.let { system ->
                when (val outcome = systemDelegate.onSystemPush(envelope, system)) {
                    PushSystemOutcome.Stop -> return
                    // With no call, group call or chat in the envelope, a fallthrough ends at the
                    // generic notification built from the envelope's title and message.
                    PushSystemOutcome.Fallthrough -> Unit
                    is PushSystemOutcome.ContactRequestNotification -> {
                        showMessageNotification(
                            appContext,
                            config,
                            hostBridge,
                            logSink,
                            transport,
                            variantWire,
                            title = outcome.spec.title,
                            message = outcome.spec.message,
                            priority = outcome.spec.priority,
                            openContacts = true,
                            contactRequestId = outcome.spec.requestId,
                        )
                        return
                    }
                    is PushSystemOutcome.GuardianApprovalNotification -> {
                        showMessageNotification(
                            appContext,
                            config,
                            hostBridge,
                            logSink,
                            transport,
                            variantWire,
                            title = outcome.spec.title,
                            message = outcome.spec.message,
                            priority = outcome.spec.priority,
                            openGuardianApprovals = true,
                            guardianRequestId = outcome.spec.requestId,
                        )
                        return
                    }
                }
            }

            // Every path inside this block returns, so an envelope carrying a call never reaches
            // the group-call or chat branches.
            val call = envelope.call
            if (call != null) {
                // A cancel clears the ring whether or not a ring was shown or deduped. The FGS
                // stop, the CALL_NOTIFICATION_ID cancel and the host UI dismissal all run before
                // the reason is examined.
                if (call.action == "cancel") {
                    // Age is -1 when the sender time is missing or not positive; here it is only
                    // logged.
                    val ageMs = if (call.sentAtMs <= 0L) -1L else System.currentTimeMillis() - call.sentAtMs
                    val reason = call.reason.ifBlank { "none" }
                    logSink.info(
                        "call_push_cancelled",
                        mapOf(
                            "transport" to transportWire,
                            "variant" to variantWire,
                            "call_id" to call.callId,
                            "reason" to reason,
                            "age_ms" to ageMs.toString(),
                        ),
                    )
                    // Остановка ring-FGS — best-effort: отмена уведомления и закрытие UI звонка
                    // выполняются, даже если она бросит.
                    runCatching { hostBridge.stopCallRingForegroundService(call.callId) }
                    // Removes the ring posted directly when the ring foreground service did not
                    // start; cancelling an id that is not posted has no effect.
                    val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.cancel(CALL_NOTIFICATION_ID)
                    hostBridge.dismissIncomingCallUi(call.callId)

                    // Only the reasons "timeout" and "cancelled" produce a missed-call notice; any
                    // other reason just clears the ring.
                    if (call.reason == "timeout" || call.reason == "cancelled") {
                        // The "missed:" prefix gives missed notices their own key space in
                        // callDedupeTracker. The check is skipped for a blank callId, so such a
                        // cancel always posts a missed notice.
                        if (call.callId.isNotBlank() && !callDedupeTracker.markIfNew("missed:${call.callId}")) {
                            logSink.info(
                                "push_dedupe_hit",
                                mapOf(
                                    "transport" to transportWire,
                                    "variant" to variantWire,
                                    "kind" to "missed_call",
                                    "call_id" to call.callId,
                                ),
                            )
                            return
                        }
                        // Transport and variant are passed as plain strings because
                        // presentMissedCallFromSync calls the same builder with "sync" instead of
                        // a PushTransport.
                        showMissedCallNotification(appContext, config, hostBridge, logSink, transportWire, variantWire, call)
                    }
                    return
                }

                // Example: a push sent 75 000 ms ago gives ageMs 75 000, which is above the 60 000
                // limit, so the ring is dropped. A missing sentAtMs gives -1, and a sender clock
                // ahead of the device gives a negative age; both proceed.
                val ageMs = if (call.sentAtMs <= 0L) -1L else System.currentTimeMillis() - call.sentAtMs
                if (ageMs > CALL_PUSH_MAX_AGE_MS) {
                    logSink.info(
                        "call_push_stale_dropped",
                        mapOf(
                            "transport" to transportWire,
                            "variant" to variantWire,
                            "call_id" to call.callId,
                            "age_ms" to ageMs.toString(),
                        ),
                    )
                    return
                }

                // Дедупликация по callId.
                if (call.callId.isNotBlank() && !callDedupeTracker.markIfNew(call.callId)) {
                    // Reached when this callId was already rung. The stale check runs first, so a
                    // stale duplicate is logged as stale and is never marked as seen.
                    logSink.info(
                        "push_dedupe_hit",
                        mapOf(
                            "transport" to transportWire,
                            "variant" to variantWire,
                            "kind" to "call",
                            "call_id" to call.callId,
                        ),
                    )
                    return
                }

                // The orchestrator decides after the age and dedupe checks. Ignore returns without
                // a log line, and Deliver supplies the ids, names, type and pending flag for the
                // ring. The callId is already marked at this point, so a repeat of an ignored call
                // is dropped as a duplicate.
                when (val callPlan = PushNotificationOrchestrator.planCallDelivery(call, currentUserId)) {
                    is CallDeliveryPlan.Ignore -> return
                    is CallDeliveryPlan.Deliver -> {
                        logSink.info(
                            "call_push_received",
                            mapOf(
                                "transport" to transportWire,
                                "variant" to variantWire,
                                "call_id" to callPlan.callId,
                                "room_id" to callPlan.roomId,
                                "caller_id" to callPlan.callerId,
                                "callee_id" to callPlan.calleeId,
                                "age_ms" to ageMs.toString(),
                            ),
                        )
                        // Asks the host for a call reconnect before the ring is shown, tagged with
                        // the transport wire name plus "_call_push".
                        hostBridge.requestCallReconnect("${transportWire}_call_push")
                        showIncomingCallNotification(
                            appContext,
                            config,
                            hostBridge,
                            logSink,
                            transport,
                            variantWire,
                            callPlan.callId,
                            callPlan.callerId,
                            callPlan.callerName,
                            callPlan.callType,
                            callPlan.roomId,
                            callPlan.pending,
                        )
                        return
                    }
                }
            }

            // Group calls are handled entirely in handleGroupCallPush, which logs its own
            // outcomes. Returning here keeps any chat part of the same envelope from being shown.
            envelope.groupCall?.let { groupCall ->
                handleGroupCallPush(
                    appContext,
                    groupCall,
                    config,
                    hostBridge,
                    logSink,
                    transport,
                    variantWire,
                    currentUserId,
                )
                return
            }

            // The same messageId the early gate checked, read again for the log and for the
            // mark-read action.
            val messageId = envelope.chat?.messageId.orEmpty()
            // Chat delivery: the orchestrator may ignore the message, with no log line. Otherwise
            // the host is asked to sync, per-kind preferences can still drop the message, and it
            // goes either to a plain notification when the plan has no room or to the room's
            // accumulating conversation notification.
            envelope.chat?.let { chat ->
                val chatPlan = when (
                    val plan = PushNotificationOrchestrator.planChatDelivery(
                        envelope,
                        chat,
                        currentUserId,
                        activeRoomId,
                    )
                ) {
                    is ChatDeliveryPlan.Ignore -> return
                    is ChatDeliveryPlan.Deliver -> plan
                }
                logSink.info(
                    "chat_push_received",
                    mapOf(
                        "transport" to transportWire,
                        "variant" to variantWire,
                        "room_id" to (chatPlan.roomId ?: "unknown"),
                        "message_id" to messageId.ifBlank { "none" },
                        "silent" to chatPlan.silent.toString(),
                    ),
                )
                // The sync request comes before the preference check, so a chat muted by
                // groupsEnabled or dmEnabled still triggers a host sync.
                hostBridge.requestChatSync("${transportWire}_chat_push")

                // With no chatPrefs in the config, every chat is allowed and previews are shown.
                // With prefs, isGroup selects groupsEnabled or dmEnabled.
                val chatPrefs = config.chatPrefs
                if (chatPrefs != null &&
                    !(if (chatPlan.isGroup) chatPrefs.groupsEnabled else chatPrefs.dmEnabled)
                ) {
                    logSink.info(
                        "chat_push_ignored",
                        mapOf(
                            "transport" to transportWire,
                            "variant" to variantWire,
                            "room_id" to (chatPlan.roomId ?: "unknown"),
                            "reason" to if (chatPlan.isGroup) "groups_disabled" else "dm_disabled",
                        ),
                    )
                    return
                }
                // Если превью отключены — текст заменяется на hiddenPreviewText.
                val effectiveMessage = if (chatPrefs?.showPreview == false) {
                    // Only an explicit showPreview of false hides the text; a null chatPrefs keeps
                    // the real message.
                    config.hiddenPreviewText
                } else {
                    chatPlan.message
                }
                val roomId = chatPlan.roomId
                // Without a room id there is no room notification to accumulate into, so the
                // message gets a rotating slot from showMessageNotification, with the title reused
                // as the room name.
                if (roomId == null) {
                    showMessageNotification(
                        appContext,
                        config,
                        hostBridge,
                        logSink,
                        transport,
                        variantWire,
                        title = chatPlan.title,
                        message = effectiveMessage,
                        priority = chatPlan.priority,
                        chatRoomName = chatPlan.title,
                        messageId = messageId.takeIf { it.isNotBlank() },
                        silent = chatPlan.silent,
                    )
                    return
                }
                // roomName and senderName fall back to the plan title, so the conversation
                // notification always has a title and a sender label.
                showChatConversationNotification(
                    appContext,
                    config,
                    hostBridge,
                    logSink,
                    transport,
                    variantWire,
                    roomId = roomId,
                    roomName = chatPlan.roomName ?: chatPlan.title,
                    senderId = chat.senderId,
                    senderName = chatPlan.senderName ?: chatPlan.title,
                    message = effectiveMessage,
                    messageId = messageId.takeIf { it.isNotBlank() },
                    isGroup = chatPlan.isGroup,
                    silent = chatPlan.silent,
                )
                return
            }

            // Generic fallback for envelopes that have no probe, media request, call, group call
            // or chat, after any system part has fallen through.
            showMessageNotification(
                appContext,
                config,
                hostBridge,
                logSink,
                transport,
                variantWire,
                title = envelope.title,
                message = envelope.message,
                priority = envelope.priority,
                chatRoomName = envelope.title,
                messageId = null,
            )
        } catch (e: Exception) {
            // Only the exception's simple class name and message are kept; the stack trace is
            // dropped and nothing is rethrown.
            logSink.warn(
                "push_parse_failed",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "type" to e.javaClass.simpleName,
                    "message" to (e.message ?: "null"),
                ),
            )
        }
    }

    /**
     * A version of 0 or below keeps the base id; otherwise "_v" and the number are appended, so
     * base "msgs" with version 2 becomes "msgs_v2".
     */
    private fun versionedChannelId(baseId: String, version: Int): String =
        if (version <= 0) baseId else "${baseId}_v$version"

    /**
     * Every post to the messages channel resolves its id here, so it matches the id created for
     * the current chatPrefs.channelVersion.
     */
    private fun effectiveMessagesChannelId(config: PushNotificationConfig): String =
        versionedChannelId(config.messagesChannelId, config.chatPrefs?.channelVersion ?: 0)

    /**
     * Returns an empty id when no foreground channel is configured. Callers check
     * foregroundMessagesChannelId first, so that value is never posted to.
     */
    private fun effectiveForegroundChannelId(config: PushNotificationConfig): String =
        if (config.foregroundMessagesChannelId.isBlank()) {
            ""
        } else {
            versionedChannelId(config.foregroundMessagesChannelId, config.chatPrefs?.channelVersion ?: 0)
        }

    /**
     * Registers every channel on each call. For an existing channel, Android updates only the
     * name, the description and in some cases a lower importance, so changed sound or vibration
     * settings take effect only through a new versioned id, and the older versions are deleted
     * afterwards.
     */
    private fun createNotificationChannels(context: Context, config: PushNotificationConfig) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val chatPrefs = config.chatPrefs
        // Sound and vibration are turned off only when chatPrefs explicitly sets them to false; a
        // null prefs object leaves the channel defaults.
        val messagesChannelId = effectiveMessagesChannelId(config)
        val messagesChannel = NotificationChannel(
            messagesChannelId,
            config.messagesChannelName,
            NotificationManager.IMPORTANCE_HIGH,
        )
        if (chatPrefs?.soundEnabled == false) messagesChannel.setSound(null, null)
        if (chatPrefs?.vibrationEnabled == false) messagesChannel.enableVibration(false)
        notificationManager.createNotificationChannel(messagesChannel)
        // Deletes every earlier version. For channelVersion 2 the loop deletes the base id
        // (version 0) and "_v1", leaving "_v2"; for version 0 it deletes nothing.
        val versionToMigrate = chatPrefs?.channelVersion ?: 0
        for (version in 0 until versionToMigrate) {
            notificationManager.deleteNotificationChannel(versionedChannelId(config.messagesChannelId, version))
        }
        // Беззвучный канал для silent-уведомлений.
        val silentChannel = NotificationChannel(
            config.silentMessagesChannelId,
            config.silentMessagesChannelName,
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            // The silent channel is unversioned and always muted regardless of chatPrefs, so
            // silent chats and the busy group-call notice never make a sound.
            setSound(null, null)
            enableVibration(false)
            description = config.silentMessagesChannelDescription
        }
        notificationManager.createNotificationChannel(silentChannel)
        // The foreground channel has default importance, below the high-importance messages
        // channel. postChatNotification sends non-silent chats to it while the host reports the
        // app in the foreground, and its old versions are deleted the same way.
        if (config.foregroundMessagesChannelId.isNotBlank()) {
            val foregroundChannelId = effectiveForegroundChannelId(config)
            val foregroundChannel = NotificationChannel(
                foregroundChannelId,
                config.foregroundMessagesChannelName,
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            if (chatPrefs?.soundEnabled == false) foregroundChannel.setSound(null, null)
            if (chatPrefs?.vibrationEnabled == false) foregroundChannel.enableVibration(false)
            notificationManager.createNotificationChannel(foregroundChannel)
            for (version in 0 until versionToMigrate) {
                notificationManager.deleteNotificationChannel(versionedChannelId(config.foregroundMessagesChannelId, version))
            }
        }
        // The calls channel is muted, does not vibrate and is public on the lock screen. The
        // ringtone lives on the audible calls channel, which is used for a directly posted ring
        // when configured.
        val callsChannel = NotificationChannel(
            config.callsChannelId,
            config.callsChannelName,
            NotificationManager.IMPORTANCE_HIGH,
        )
        callsChannel.setSound(null, null)
        callsChannel.enableVibration(false)
        callsChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(callsChannel)
        // Канал пропущенных звонков.
        if (config.missedCallsChannelId.isNotBlank()) {
            // Created only when configured; without it, missed-call notices go to the versioned
            // messages channel.
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    config.missedCallsChannelId,
                    config.missedCallsChannelName,
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        // Each configured legacy missed-call id is deleted on every run, so a channel dropped from
        // config also disappears from the system settings.
        for (legacyId in config.legacyMissedCallsChannelIds) {
            notificationManager.deleteNotificationChannel(legacyId)
        }
        // Called last so the audible channel exists before any ring fallback;
        // audibleFallbackOrSame also calls it right before use.
        ensureAudibleCallsChannel(context, config)
    }

    /**
     * Создаёт / обновляет канал звонков со звуком рингтона и вибрацией, если он задан в конфиге.
     */
    private fun ensureAudibleCallsChannel(context: Context, config: PushNotificationConfig) {
        // A blank id turns off the whole audible path, and audibleFallbackOrSame then returns the
        // original notification.
        if (config.audibleCallsChannelId.isBlank()) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel name falls back to the calls channel name when no separate name is set.
        val channel = NotificationChannel(
            config.audibleCallsChannelId,
            config.audibleCallsChannelName.ifBlank { config.callsChannelName },
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // Uses the device's default ringtone with ringtone usage, so playback follows the
            // ringtone stream rather than the notification stream.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // Entries alternate off and on durations in ms: start at once, then 1 s on and 0.5 s
            // off, repeated three times, 4 s in total.
            vibrationPattern = longArrayOf(0L, 1000L, 500L, 1000L, 500L, 1000L)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        // Re-creating a channel with the same id keeps the channel as first created, so the sound
        // and vibration set here apply only where the channel did not yet exist.
        notificationManager.createNotificationChannel(channel) // idempotent update, не дублирует
    }

    /**
     * Если `audibleCallsChannelId` задан, пере-строит уведомление под этот канал и ставит
     * FLAG_INSISTENT, чтобы звук повторялся до реакции пользователя; иначе возвращает [original].
     */
    private fun audibleFallbackOrSame(
        context: Context,
        config: PushNotificationConfig,
        original: Notification,
        rebuild: (channelId: String) -> Notification,
    ): Notification {
        // The original notification was built for the muted calls channel; with no audible channel
        // configured, it is posted as is.
        if (config.audibleCallsChannelId.isBlank()) return original
        ensureAudibleCallsChannel(context, config)
        // The channel id is fixed when a notification is built, so it is rebuilt through the
        // caller's builder with the audible id. FLAG_INSISTENT repeats the sound until the
        // notification is cancelled or the notification shade is opened.
        return rebuild(config.audibleCallsChannelId).also { it.flags = it.flags or Notification.FLAG_INSISTENT }
    }

    // ── Сообщения ────────────────────────────────────────────────────

    private fun showMessageNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        title: String?,
        message: String?,
        priority: Int,
        chatRoomName: String? = null,
        messageId: String? = null,
        openContacts: Boolean = false,
        contactRequestId: String? = null,
        openGuardianApprovals: Boolean = false,
        guardianRequestId: String? = null,
        silent: Boolean = false,
    ) {
        // Rotates through 90 ids above notificationBaseId + 900. With base 1000 and counter 95 the
        // id is 1000 + 900 + 5 = 1905, so the 91st generic notification replaces the first. The
        // same number serves as the PendingIntent request code.
        val notificationId = config.notificationBaseId + 900 + messageIdCounter % 90
        // The counter is singleton state, so slots are handed out in order across all callers.
        messageIdCounter++

        val intent = hostBridge.buildMessageNotificationIntent(
            PushMessageNotificationIntentSpec(
                requestCode = notificationId,
                title = title.orEmpty(),
                chatRoomId = null,
                chatRoomName = chatRoomName,
                openContacts = openContacts,
                contactRequestId = contactRequestId,
                openGuardianApprovals = openGuardianApprovals,
                guardianRequestId = guardianRequestId,
            ),
        )

        // FLAG_UPDATE_CURRENT refreshes the extras when a reused slot gets a new intent, and
        // FLAG_IMMUTABLE keeps the system from altering it.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, pendingFlags)

        // Silent messages use the always-muted channel; everything else uses the current versioned
        // messages channel.
        val channelId = when {
            silent -> config.silentMessagesChannelId
            else -> effectiveMessagesChannelId(config)
        }

        // Priority takes effect only below Android 8, where channel importance does not exist. For
        // example, 7 or more maps to HIGH, 5 to DEFAULT and 3 to LOW, and silent is LOW
        // regardless.
        val notificationPriority = when {
            silent -> NotificationCompat.PRIORITY_LOW
            priority >= 7 -> NotificationCompat.PRIORITY_HIGH
            priority >= 4 -> NotificationCompat.PRIORITY_DEFAULT
            else -> NotificationCompat.PRIORITY_LOW
        }

        // BigTextStyle shows the full message when expanded, and setAutoCancel removes the
        // notification on tap.
        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(config.smallIconRes)
            .setPriority(notificationPriority)
            .setSilent(silent)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the id of a still-visible generic notification replaces it.
        notificationManager.notify(notificationId, notification)
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transport.wireName,
                "variant" to variantWire,
                "kind" to if (openContacts) "contact_request" else if (openGuardianApprovals) "guardian_approval" else "generic",
                "notification_id" to notificationId.toString(),
                "message_id" to (messageId ?: "none"),
                "silent" to silent.toString(),
            ),
        )
    }

    // ── Уведомления о чат-разговоре (MessagingStyle) ───────────────────────────────────────

    private fun showChatConversationNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        roomId: String,
        roomName: String,
        senderId: String?,
        senderName: String,
        message: String,
        messageId: String?,
        isGroup: Boolean,
        silent: Boolean,
    ) {
        // Thin wrapper that marks the post as incoming (fromSelf false) and passes the transport's
        // wire name.
        postChatNotification(
            context,
            config,
            hostBridge,
            logSink,
            transportName = transport.wireName,
            variantWire = variantWire,
            roomId = roomId,
            roomName = roomName,
            senderId = senderId,
            senderName = senderName,
            message = message,
            messageId = messageId,
            isGroup = isGroup,
            silent = silent,
            fromSelf = false,
        )
    }

    /**
     * Добавляет ответ текущего пользователя в MessagingStyle-уведомление комнаты [roomId].
     */
    fun appendLocalReplyToNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        roomId: String,
        roomName: String,
        isGroup: Boolean,
        replyText: String,
    ) {
        val appContext = context.applicationContext
        // Adds the user's own reply to the room's existing conversation. fromSelf skips the host
        // lookup, reuses the style's user as sender, suppresses re-alerting and leaves the
        // remembered last message id alone. A blank reply with no existing notification posts
        // nothing.
        postChatNotification(
            appContext,
            config,
            hostBridge,
            logSink,
            transportName = "local",
            variantWire = "notification_reply",
            roomId = roomId,
            roomName = roomName,
            senderId = null,
            senderName = "", // placeholder — fall-back к существующему "me" Person'у ниже
            message = replyText,
            messageId = null,
            isGroup = isGroup,
            silent = false,
            fromSelf = true,
        )
    }

    /**
     * Строит/обновляет накапливающее MessagingStyle-уведомление для [roomId].
     *
     * История берётся из активного уведомления комнаты и обрезается до MAX_STYLE_MESSAGES.
     * shortcutId берётся из данных хоста, иначе из предыдущего уведомления.
     */
    private fun postChatNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transportName: String,
        variantWire: String,
        roomId: String,
        roomName: String,
        senderId: String?,
        senderName: String,
        message: String,
        messageId: String?,
        isGroup: Boolean,
        silent: Boolean,
        fromSelf: Boolean,
    ) {
        // One id per room, from MessageNotificationTracker with the config base, so every message
        // of a room updates the same notification.
        val notificationId = MessageNotificationTracker.notificationIdFor(config.notificationBaseId, roomId)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Any failure while reading the active notifications is treated as no earlier
        // notification, which starts a fresh history.
        val activeNotification = runCatching {
            // Matches by id only; the notification tag is not checked.
            notificationManager.activeNotifications.firstOrNull { it.id == notificationId }?.notification
        }.getOrNull()

        // Recovers the earlier MessagingStyle, with its user and messages, from the posted
        // notification; that notification is the only place the history is kept here.
        val style = activeNotification?.let {
            runCatching {
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)
            }.getOrNull()
        }

        // Reusing the style's user keeps the same self Person across updates; a new one is made
        // only for a room's first post.
        val me = style?.user ?: Person.Builder().setName("Вы").setKey("self").build()

        // Для собственного ответа данные собеседника не запрашиваются.
        val info = if (fromSelf) null else runCatching {
            // Host lookup for the avatar and shortcut id. Any failure yields null, and the
            // notification is posted without them.
            hostBridge.resolveChatConversation(
                PushChatConversationSpec(
                    roomId = roomId,
                    roomName = roomName,
                    senderId = senderId,
                    senderName = senderName,
                    isGroup = isGroup,
                ),
            )
        }.getOrNull()
        // For incoming messages a blank sender name falls back to the room name, and a null
        // senderId falls back to the name as key, so two senders with the same name and no ids
        // share one key.
        val senderPerson = if (fromSelf) me else Person.Builder()
            .setName(if (senderName.isBlank()) roomName else senderName)
            .setKey(senderId ?: senderName)
            .also { b -> info?.senderAvatar?.let { b.setIcon(IconCompat.createWithBitmap(it)) } }
            .build()

        // Пустой собственный ответ не добавляется в историю.
        val hasIncomingText = !fromSelf || message.isNotBlank()
        // Only a blank own reply with no earlier conversation returns; a blank own reply with
        // history re-posts that history unchanged.
        if (!hasIncomingText && style == null) return

        // A new style is built each time, and the old messages are copied into it below.
        val newStyle = NotificationCompat.MessagingStyle(me)
        val history = style?.messages.orEmpty()
        // Tail-сохранение: не более `keep` прошлых сообщений + новое (если есть).
        val keep = if (hasIncomingText) MAX_STYLE_MESSAGES - 1 else MAX_STYLE_MESSAGES
        // Example: with 30 old messages and an incoming one, the last 24 are kept plus the new
        // one, 25 in all; a blank own reply keeps the last 25.
        history.takeLast(keep).forEach { newStyle.addMessage(it) }
        if (hasIncomingText) {
            newStyle.addMessage(
                NotificationCompat.MessagingStyle.Message(message, System.currentTimeMillis(), senderPerson),
            )
        }
        // Group rooms get a conversation title and the group flag; direct chats show only the
        // sender.
        if (isGroup) {
            newStyle.setConversationTitle(roomName)
            newStyle.setGroupConversation(true)
        }

        // The room's notification id doubles as the request code, so each room has its own open
        // PendingIntent, refreshed on every re-post.
        val openSpec = PushMessageNotificationIntentSpec(
            requestCode = notificationId,
            title = roomName,
            chatRoomId = roomId,
            chatRoomName = roomName,
        )
        val openIntent = hostBridge.buildMessageNotificationIntent(openSpec)
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, notificationId, openIntent, piFlags)

        // A failing foreground check counts as background, which selects the high-importance
        // messages channel.
        val isInForeground = runCatching { hostBridge.isAppInForeground() }.getOrDefault(false)

        // Silent wins over foreground, and the foreground channel is used only when configured;
        // otherwise the versioned messages channel is used.
        val channelId = when {
            silent -> config.silentMessagesChannelId
            isInForeground && config.foregroundMessagesChannelId.isNotBlank() ->
                effectiveForegroundChannelId(config)
            else -> effectiveMessagesChannelId(config)
        }

        val priority = if (silent) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH

        // Collapsed title: a group shows the room name, and a direct chat shows the sender, or the
        // room name when the sender is blank.
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(if (isGroup) roomName else senderName.ifBlank { roomName })
            // В группе свёрнутый текст показывается как «<name>: <text>».
            .setContentText(if (isGroup && !fromSelf && senderName.isNotBlank()) "$senderName: $message" else message)
            .setSmallIcon(config.smallIconRes)
            .setPriority(priority)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSilent(silent)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setStyle(newStyle)
            .setGroup("ru.selnenor.MESSAGES")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(fromSelf) // собственный ответ не вызывает повторного оповещения

        // The host's shortcut id comes first. Without one, the previous notification's shortcut id
        // is carried over, so the conversation stays linked to the same shortcut.
        info?.shortcutId?.let { builder.setShortcutId(it) }
            ?: activeNotification?.shortcutId?.let { builder.setShortcutId(it) }

        // Reply and mark-read actions are added only while PushMessageActionRuntime reports an
        // environment; otherwise the notification has no actions.
        val canPostActions = PushMessageActionRuntime.environmentOrNull() != null
        if (canPostActions) {
            // From Android 12 every PendingIntent must declare its mutability, and a reply needs
            // FLAG_MUTABLE so the system can write the RemoteInput result into the intent. Earlier
            // versions treat 0 as mutable.
            val callerPflags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
            // Reply action — MUTABLE нужен чтобы RemoteInput данные landed в Intent.
            val replyIntent = Intent(context, PushMessageActionReceiver::class.java).apply {
                // The room id in the action keeps reply intents of different rooms apart even if
                // their request codes coincide, since intent matching compares the action but not
                // extras.
                action = "ru.selnenor.push.action.CHAT_REPLY/" + roomId
                putExtra("extra_room_id", roomId)
                putExtra("extra_room_name", roomName)
                putExtra("extra_is_group", isGroup)
            }
            // Shares its request code with the mark-read broadcast; the different action keeps the
            // two PendingIntents separate.
            val replyPi = PendingIntent.getBroadcast(
                context,
                notificationId,
                replyIntent,
                callerPflags or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Key under which the typed reply is stored among the RemoteInput results; the
            // receiving side reads it with the same key.
            val replyRemoteInput = RemoteInput.Builder("selnenor_notification_reply")
                .setLabel("Ответить")
                .build()
            // setShowsUserInterface(false) lets the system deliver the reply without opening the
            // app, and generated replies allow system-suggested answers.
            val replyAction = NotificationCompat.Action.Builder(0, "Ответить", replyPi)
                .addRemoteInput(replyRemoteInput)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .setAllowGeneratedReplies(true)
                .build()
            builder.addAction(replyAction)

            // Immutable flags are enough here, since mark-read carries only fixed extras.
            val markReadIntent = Intent(context, PushMessageActionReceiver::class.java).apply {
                // A separate action per room, for the same matching reason as the reply intent.
                action = "ru.selnenor.push.action.CHAT_MARK_READ/" + roomId
                putExtra("extra_room_id", roomId)
                // prefer caller messageId; иначе последний id из MessageNotificationTracker.
                (messageId ?: MessageNotificationTracker.lastMessageId(roomId))?.let {
                    // The caller's messageId is preferred. For an own reply, where it is null, the
                    // last incoming id remembered for the room is used, and with neither the extra
                    // is left out.
                    putExtra("extra_message_id", it)
                }
            }
            val markReadPi = PendingIntent.getBroadcast(context, notificationId, markReadIntent, piFlags)
            builder.addAction(
                NotificationCompat.Action.Builder(0, "Прочитано", markReadPi)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build(),
            )
        } // end canPostActions

        val notification = builder.build()

        // Replaces the room's previous notification in place under the same id.
        notificationManager.notify(notificationId, notification)

        // Only incoming messages update the remembered id, so mark-read after an own reply still
        // points at the last received message.
        if (!fromSelf) {
            MessageNotificationTracker.rememberLastMessage(roomId, messageId)
        }
        // The group summary is re-posted after each room post, so the room notifications stay
        // bundled under it.
        postChatSummaryNotification(context, config, hostBridge, notificationManager)
        // history is the size of the new style, at most MAX_STYLE_MESSAGES.
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transportName,
                "variant" to variantWire,
                "kind" to if (fromSelf) "chat_reply_echo" else "chat",
                "notification_id" to notificationId.toString(),
                "room_id" to roomId,
                "message_id" to (messageId ?: "none"),
                "history" to newStyle.messages.size.toString(),
                "is_group" to isGroup.toString(),
                "silent" to silent.toString(),
                "foreground" to isInForeground.toString(),
                "has_avatar" to (info?.senderAvatar != null).toString(),
            ),
        )
    }

    /**
     * Posts the summary for the "ru.selnenor.MESSAGES" group under a fixed summary id, and
     * swallows any failure.
     */
    private fun postChatSummaryNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        notificationManager: NotificationManager,
    ) {
        val summaryId = MessageNotificationTracker.summaryId(config.notificationBaseId)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Tapping the summary opens the host's message intent with an empty title and no room.
        val pendingIntent = PendingIntent.getActivity(
            context,
            summaryId,
            hostBridge.buildMessageNotificationIntent(
                PushMessageNotificationIntentSpec(
                    requestCode = summaryId,
                    title = "",
                ),
            ),
            pendingFlags,
        )
        // GROUP_ALERT_CHILDREN and setOnlyAlertOnce keep the summary silent; alerts come from the
        // room notifications.
        val notification = NotificationCompat.Builder(context, effectiveMessagesChannelId(config))
            .setSmallIcon(config.smallIconRes)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup("ru.selnenor.MESSAGES")
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // A failed summary post affects neither the room notification already posted nor the log
        // line that follows.
        runCatching { notificationManager.notify(summaryId, notification) }
    }

    // ── Входящие звонки ──────────────────────────────────────────────────────

    /**
     * Показывает уведомление входящего звонка, полученного по WebSocket.
     */
    fun presentIncomingCallRing(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        callId: String,
        callerId: String,
        callerName: String,
        callType: String,
        roomId: String,
        pending: Boolean = false,
    ) {
        // Same ring path as a push call, but without the age check, dedupe or orchestrator plan;
        // logs show transport WEBSOCKET and variant "realtime_ws".
        showIncomingCallNotification(
            context, config, hostBridge, logSink,
            transport = PushTransport.WEBSOCKET,
            variantWire = "realtime_ws",
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            callType = callType,
            roomId = roomId,
            pending = pending,
        )
    }

    /**
     * Показывает уведомление о пропущенном звонке, обнаруженном при синхронизации сообщений.
     * Использует тот же канал и те же ID, что [showMissedCallNotification].
     */
    fun presentMissedCallFromSync(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        callId: String,
        callerId: String?,
        callerName: String,
        callType: String,
        roomId: String?,
    ) {
        val appContext = context.applicationContext
        // Shares the "missed:" key with the push-cancel path, so a missed call already announced
        // by a cancel push is not announced again from sync, and vice versa.
        if (callId.isNotBlank() && !callDedupeTracker.markIfNew("missed:$callId")) {
            logSink.info(
                "push_dedupe_hit",
                mapOf(
                    "transport" to "sync",
                    "variant" to hostBridge.appVariant.wireName,
                    "kind" to "missed_call",
                    "call_id" to callId,
                ),
            )
            return
        }
        // Channels are created only after dedupe passes, since this path does not go through
        // handle.
        createNotificationChannels(appContext, config)
        // Wraps the sync data in a CallPushPayload so the push-path builder can be reused.
        val call = CallPushPayload(
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            callType = callType,
            roomId = roomId,
        )
        // "sync" and "sync_bubble" appear as transport and variant in the posted log.
        showMissedCallNotification(
            appContext, config, hostBridge, logSink, "sync", "sync_bubble", call,
        )
    }

    /**
     * Shows a 1:1 ring: it takes a wake lock, builds three PendingIntents from host intents and
     * hands the ring to the host's foreground service. It posts the ring directly only when the
     * service throws or reports false.
     */
    private fun showIncomingCallNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        callId: String,
        callerId: String?,
        callerName: String,
        callType: String,
        roomId: String?,
        pending: Boolean,
    ) {
        // FULL_WAKE_LOCK на 30с (== таймауту уведомления звонка) — будит экран на время звонка.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The tag comes from config. The flags turn the screen on when the lock is taken and keep
        // it lit briefly after release.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE,
            config.callWakeLockTag,
        )
        // The timed acquire releases itself after 30 s; nothing here releases it earlier, so a
        // cancel does not shorten it.
        wakeLock.acquire(CALL_TIMEOUT_MS)

        // Null caller and room ids become empty strings in the intent spec.
        val callSpec = PushCallNotificationIntentSpec(
            callId = callId,
            callerId = callerId.orEmpty(),
            callerName = callerName,
            callType = callType,
            roomId = roomId.orEmpty(),
            pending = pending,
        )

        // Одни и те же PendingIntent'ы используются и ring-FGS, и fallback-уведомлением.
        val contentIntentPi = PendingIntent.getActivity(
            context,
            CALL_CONTENT_REQUEST_CODE,
            hostBridge.buildIncomingCallContentIntent(callSpec),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Fixed request codes mean that, through FLAG_UPDATE_CURRENT, a new ring updates the
        // extras of a matching PendingIntent from an earlier ring, in line with the single
        // CALL_NOTIFICATION_ID.
        val acceptPi = PendingIntent.getActivity(
            context,
            CALL_ACCEPT_REQUEST_CODE,
            hostBridge.buildIncomingCallAcceptIntent(callSpec),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declinePi = PendingIntent.getActivity(
            context,
            CALL_DECLINE_REQUEST_CODE,
            hostBridge.buildIncomingCallDeclineIntent(callSpec),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Any callType other than "video" is labelled as an audio call.
        val callTypeLabel = if (callType == "video") "Видеозвонок" else "Аудиозвонок"
        // pending switches the body to the chat-start wording instead of the tap-to-answer prompt.
        val bodyText = if (pending) "Хочет начать чат" else "Нажмите для ответа"
        // The CallStyle person's name falls back to the call type label when the caller name is
        // blank.
        val caller = Person.Builder()
            .setName(callerName.ifBlank { callTypeLabel })
            .setImportant(true)
            .build()

        // A local builder, so audibleFallbackOrSame can rebuild the same ring for another channel.
        // CallStyle places the decline and accept buttons, the full-screen intent opens the call
        // screen on a locked device, and setTimeoutAfter removes the ring after the same 30 s as
        // the wake lock.
        fun buildRingNotification(channelId: String): Notification =
            NotificationCompat.Builder(context, channelId)
                .setContentTitle("$callTypeLabel от $callerName")
                .setContentText(bodyText)
                .setSmallIcon(config.smallIconRes)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi),
                )
                .setContentIntent(contentIntentPi)
                .setFullScreenIntent(contentIntentPi, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTimeoutAfter(CALL_TIMEOUT_MS)
                .build()

        // Built first for the muted calls channel; this version goes to the foreground service.
        val notification = buildRingNotification(config.callsChannelId)

        // Если ring-FGS не стартовал, уведомление постится напрямую.
        val fgsStarted = runCatching {
            // The host returns whether the ring service started; an exception is logged as
            // call_ring_fgs_failed and counts as not started.
            hostBridge.startCallRingForegroundService(callSpec, notification)
        }.getOrElse { e ->
            logSink.warn(
                "call_ring_fgs_failed",
                mapOf(
                    "transport" to transport.wireName,
                    "variant" to variantWire,
                    "call_id" to callId,
                    "type" to e.javaClass.simpleName,
                ),
            )
            false
        }

        // Only without the service is the ring posted under CALL_NOTIFICATION_ID, rebuilt for the
        // audible channel when one is configured.
        if (!fgsStarted) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                CALL_NOTIFICATION_ID,
                audibleFallbackOrSame(context, config, notification, ::buildRingNotification),
            )
        }
        // fallback_audible is true only when the direct post used the audible channel.
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transport.wireName,
                "variant" to variantWire,
                "kind" to "call",
                "notification_id" to CALL_NOTIFICATION_ID.toString(),
                "call_id" to callId,
                "room_id" to roomId,
                "ring_fgs" to fgsStarted.toString(),
                "fallback_audible" to (!fgsStarted && config.audibleCallsChannelId.isNotBlank())
                    .toString(),
            ),
        )
    }

    // ── Пропущенные звонки ──────

    private fun showMissedCallNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transportWire: String,
        variantWire: String,
        call: CallPushPayload,
    ) {
        // Стабильный ID на звонящего: повторные пропущенные от того же собеседника обновляют одно
        // уведомление. IDs в диапазоне [MISSED_CALL_NOTIFICATION_ID_BASE .. BASE + ID_RANGE - 1].
        val callerHashKey = call.callerId ?: call.callId
        // Maps the key's hash into 0..99, negative hashes included. A hash of -7 gives -7 % 100 =
        // -7, then (-7 + 100) % 100 = 93 and id 7394; a hash of 250 gives 50 and id 7351. The key
        // is callerId, or callId when callerId is null.
        val notifId = MISSED_CALL_NOTIFICATION_ID_BASE +
            ((callerHashKey.hashCode() % MISSED_CALL_ID_RANGE) + MISSED_CALL_ID_RANGE) % MISSED_CALL_ID_RANGE

        // A missing room id becomes empty, and a blank room id leaves out the callback and both
        // write actions.
        val roomId = call.roomId.orEmpty()
        val callerName = call.callerName
        val kindLabel = if (call.callType == "video") {
            "Пропущенный видеозвонок"
        } else {
            "Пропущенный аудиозвонок"
        }

        // The tap opens the caller's room when it is known. Request code notifId * 10, for example
        // 73510 for id 7351, stays apart from the action intents at +1 and +2.
        val tapIntent = hostBridge.buildMessageNotificationIntent(
            PushMessageNotificationIntentSpec(
                requestCode = notifId * 10,
                title = callerName,
                chatRoomId = roomId.takeIf { it.isNotBlank() },
                chatRoomName = callerName,
            ),
        )
        val tapPi = PendingIntent.getActivity(
            context,
            notifId * 10,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Falls back to the versioned messages channel when no missed-calls channel is configured.
        val missedChannelId = config.missedCallsChannelId.ifBlank { effectiveMessagesChannelId(config) }

        // Because the id is per caller, a newer missed call from the same caller replaces the
        // older notice; setShowWhen shows its time.
        val notificationBuilder = NotificationCompat.Builder(context, missedChannelId)
            .setContentTitle(callerName)
            .setContentText(kindLabel)
            .setSmallIcon(config.smallIconRes)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up для visibility
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(tapPi)

        // A callback needs both a non-blank callerId and a room id; the spec carries notifId so
        // the callback can refer to this notice.
        val callbackIntent = if (call.callerId?.isNotBlank() == true && roomId.isNotBlank()) {
            hostBridge.buildMissedCallCallbackIntent(
                PushCallNotificationIntentSpec(
                    callId = call.callId,
                    callerId = call.callerId,
                    callerName = callerName,
                    callType = call.callType,
                    roomId = roomId,
                    missedNotificationId = notifId,
                ),
            )
        } else {
            null
        }
        // The host may return null, in which case no callback action is added.
        callbackIntent?.let { intent ->
            val callbackPi = PendingIntent.getActivity(
                context,
                notifId * 10 + 1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notificationBuilder.addAction(0, "Перезвонить", callbackPi)
        }

        // An inline reply needs a room and an action environment. With a room but no environment,
        // the write action opens the chat instead, and without a room there is no write action at
        // all.
        val canReplyInline = roomId.isNotBlank() && PushMessageActionRuntime.environmentOrNull() != null
        if (canReplyInline) {
            // Same mutability rule as the chat reply: the RemoteInput result must be written into
            // the broadcast intent.
            val replyPflags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
            val replyIntent = Intent(context, PushMessageActionReceiver::class.java).apply {
                // The "missed/" segment keeps this reply intent apart from the room's chat reply
                // intent, whose action ends in the bare room id.
                action = "ru.selnenor.push.action.CHAT_REPLY/missed/" + roomId
                putExtra("extra_room_id", roomId)
                putExtra("extra_room_name", callerName)
                putExtra("extra_is_group", false)
                // Sends this notice's own id with the reply under the dismiss key, since it
                // differs from the room notification's id.
                putExtra("extra_dismiss_notification_id", notifId)
            }
            // Request code notifId * 10 + 2 is shared with the chat-opening alternative below,
            // which is never built into the same notification.
            val replyPi = PendingIntent.getBroadcast(
                context,
                notifId * 10 + 2,
                replyIntent,
                replyPflags or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Same RemoteInput key as chat replies, and both intents target
            // PushMessageActionReceiver.
            val replyRemoteInput = RemoteInput.Builder("selnenor_notification_reply")
                .setLabel("Написать")
                .build()
            val replyAction = NotificationCompat.Action.Builder(0, "Написать", replyPi)
                .addRemoteInput(replyRemoteInput)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .setAllowGeneratedReplies(true)
                .build()
            notificationBuilder.addAction(replyAction)
        } else if (roomId.isNotBlank()) {
            // Без inline-ответа действие «Написать» открывает чат.
            val replyLabel = "Написать"
            // Activity fallback that opens the room and passes the notice id as
            // dismissNotificationId.
            val replyPi = PendingIntent.getActivity(
                context,
                notifId * 10 + 2,
                hostBridge.buildMessageNotificationIntent(
                    PushMessageNotificationIntentSpec(
                        requestCode = notifId * 10 + 2,
                        title = callerName,
                        chatRoomId = roomId,
                        chatRoomName = callerName,
                        dismissNotificationId = notifId,
                    ),
                ),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            notificationBuilder.addAction(0, replyLabel, replyPi)
        }

        val notification = notificationBuilder.build()

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posted under the per-caller id, replacing that caller's previous missed notice.
        notificationManager.notify(notifId, notification)
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transportWire,
                "variant" to variantWire,
                "kind" to "missed_call",
                "notification_id" to notifId.toString(),
                "call_id" to call.callId,
                "room_id" to roomId.ifBlank { "none" },
                "reason" to call.reason,
                "has_callback_action" to (callbackIntent != null).toString(),
                "has_inline_reply" to canReplyInline.toString(),
            ),
        )
    }

    // ── Входящие групповые-звонки ──────────────────────────────────────────

    private fun handleGroupCallPush(
        context: Context,
        groupCall: GroupCallPushPayload,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        currentUserId: String?,
    ) {
        val transportWire = transport.wireName
        // A group cancel only clears the ring: there is no age or dedupe check and no missed
        // notice. Cancelling GROUP_CALL_NOTIFICATION_ID covers both the directly posted ring and
        // the silent busy notice.
        if (groupCall.action == "cancel") {
            logSink.info(
                "group_call_push_cancelled",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "call_id" to groupCall.callId,
                    "room_id" to groupCall.roomId,
                ),
            )
            // Остановка ring-FGS — best-effort, как и в 1:1-cancel пути выше.
            runCatching { hostBridge.stopCallRingForegroundService(groupCall.callId) }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(GROUP_CALL_NOTIFICATION_ID)
            hostBridge.dismissIncomingCallUi(groupCall.callId)
            return
        }

        // Same age rule as for 1:1 calls: a missing or non-positive sentAtMs gives -1 and is never
        // stale.
        val ageMs = if (groupCall.sentAtMs > 0L) System.currentTimeMillis() - groupCall.sentAtMs else -1L
        if (ageMs > CALL_PUSH_MAX_AGE_MS) {
            logSink.info(
                "group_call_push_stale_dropped",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "call_id" to groupCall.callId,
                    "age_ms" to ageMs.toString(),
                ),
            )
            return
        }

        // Дедупликация по callId+sentAtMs.
        if (!groupCallDedupeTracker.markIfNew(groupCall.callId + ":" + groupCall.sentAtMs)) {
            // Logged when this callId and sentAtMs pair was seen before. The stale check runs
            // first, so old repeats are logged as stale and never marked.
            logSink.info(
                "push_dedupe_hit",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "kind" to "group_call",
                    "call_id" to groupCall.callId,
                ),
            )
            return
        }

        // Ignore carries a reason, which is logged, and Deliver becomes the decision whose fields
        // fill the spec. The dedupe key is already marked, so a repeat of an ignored call is
        // dropped as a duplicate.
        val decision = when (val callPlan = PushNotificationOrchestrator.planGroupCallDelivery(groupCall, currentUserId)) {
            is GroupCallDeliveryPlan.Ignore -> {
                logSink.info(
                    "group_call_push_ignored",
                    mapOf(
                        "transport" to transportWire,
                        "variant" to variantWire,
                        "call_id" to groupCall.callId,
                        "reason" to callPlan.reason,
                    ),
                )
                return
            }
            is GroupCallDeliveryPlan.Deliver -> callPlan
        }
        val spec = PushGroupCallNotificationIntentSpec(
            callId = decision.callId,
            roomId = decision.roomId,
            roomTitle = decision.roomTitle,
            callType = decision.callType,
            startedById = decision.startedById,
            startedByName = decision.startedByName,
        )

        // Занятость пользователя звонком — по данным хоста.
        val busy = runCatching { hostBridge.currentCallBusyState(decision.roomId) }.getOrNull()
        // The busy state decides the presentation. Being in this group call shows nothing, any
        // other non-null state gets the silent notice, and null, including a failed lookup, rings.
        if (busy == PushCallBusyState.IN_THIS_GROUP_CALL) {
            logSink.info(
                "group_call_push_ignored",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "call_id" to decision.callId,
                    "reason" to "in_this_call",
                ),
            )
            return
        }
        if (busy != null) {
            logSink.info(
                "group_call_push_busy",
                mapOf(
                    "transport" to transportWire,
                    "variant" to variantWire,
                    "call_id" to decision.callId,
                    "room_id" to decision.roomId,
                    "busy" to busy.name.lowercase(),
                ),
            )
            // The silent notice uses the silent channel under GROUP_CALL_NOTIFICATION_ID and lets
            // the user join with a tap.
            showGroupCallSilentNotification(context, config, hostBridge, logSink, transport, variantWire, spec)
            return
        }

        logSink.info(
            "group_call_push_received",
            mapOf(
                "transport" to transportWire,
                "variant" to variantWire,
                "call_id" to decision.callId,
                "room_id" to decision.roomId,
                "started_by" to decision.startedById.ifBlank { "unknown" },
                "age_ms" to ageMs.toString(),
            ),
        )
        // The full ring is shown only when the host reports no busy state.
        showGroupCallRingNotification(context, config, hostBridge, logSink, transport, variantWire, spec)
    }

    /**
     * Mirrors the 1:1 ring: host intents, a wake lock, a CallStyle notification and the foreground
     * service with a direct-post fallback. It also opens the call screen at once when the app is
     * in the foreground.
     */
    private fun showGroupCallRingNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        spec: PushGroupCallNotificationIntentSpec,
    ) {
        val contentIntent = hostBridge.buildGroupCallContentIntent(spec)
        val acceptIntent = hostBridge.buildGroupCallJoinIntent(spec)
        val declineIntent = hostBridge.buildGroupCallDismissIntent(spec)
        // All three intents are required; if the host returns null for any of them, the call is
        // logged as unsupported and the method returns before the wake lock is taken.
        if (contentIntent == null || acceptIntent == null || declineIntent == null) {
            // Хост не поддерживает групповые звонки.
            logSink.info(
                "group_call_push_ignored",
                mapOf(
                    "transport" to transport.wireName,
                    "variant" to variantWire,
                    "call_id" to spec.callId,
                    "reason" to "host_unsupported",
                ),
            )
            return
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK
                or PowerManager.ACQUIRE_CAUSES_WAKEUP
                or PowerManager.ON_AFTER_RELEASE,
            config.callWakeLockTag,
        )
        // Same self-releasing 30 s wake lock as for 1:1 calls.
        wl.acquire(CALL_TIMEOUT_MS)

        // Request codes групповой ветки не пересекаются с 1:1.
        val contentPi = PendingIntent.getActivity(
            context,
            GROUP_CALL_CONTENT_REQUEST_CODE,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The join and dismiss intents become the CallStyle accept and decline buttons.
        val acceptPi = PendingIntent.getActivity(
            context,
            GROUP_CALL_JOIN_REQUEST_CODE,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val declinePi = PendingIntent.getActivity(
            context,
            GROUP_CALL_DISMISS_REQUEST_CODE,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Any callType other than "video" is labelled as audio.
        val callTypeLabel = if (spec.callType == "video") "Групповой видеозвонок" else "Групповой аудиозвонок"
        // The CallStyle person is named after the room title.
        val caller = androidx.core.app.Person.Builder()
            .setName(spec.roomTitle)
            .setImportant(true)
            .build()

        // A local builder for the same rebuild-per-channel reason as the 1:1 ring; the body names
        // who started the call.
        fun buildGroupRing(channelId: String): Notification =
            NotificationCompat.Builder(context, channelId)
                .setContentTitle("$callTypeLabel · ${spec.roomTitle}")
                .setContentText("Звонит ${spec.startedByName} — нажмите для ответа")
                .setSmallIcon(config.smallIconRes)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi),
                )
                .setContentIntent(contentPi)
                .setFullScreenIntent(contentPi, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTimeoutAfter(CALL_TIMEOUT_MS)
                .build()

        // Built for the muted calls channel and handed to the group ring service first.
        val notification = buildGroupRing(config.callsChannelId)

        // An exception counts as not started and is logged with kind group_call under the same
        // event name as the 1:1 ring.
        val fgsStarted = runCatching {
            hostBridge.startGroupCallRingForegroundService(spec, notification)
        }.getOrElse { e ->
            logSink.warn(
                "call_ring_fgs_failed",
                mapOf(
                    "transport" to transport.wireName,
                    "variant" to variantWire,
                    "call_id" to spec.callId,
                    "kind" to "group_call",
                    "type" to e.javaClass.simpleName,
                ),
            )
            false
        }

        // A direct post happens only when the service did not start, rebuilt for the audible
        // channel when one is configured.
        if (!fgsStarted) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                GROUP_CALL_NOTIFICATION_ID,
                audibleFallbackOrSame(context, config, notification, ::buildGroupRing),
            )
        }
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transport.wireName,
                "variant" to variantWire,
                "kind" to "group_call",
                "notification_id" to GROUP_CALL_NOTIFICATION_ID.toString(),
                "call_id" to spec.callId,
                "room_id" to spec.roomId,
                "ring_fgs" to fgsStarted.toString(),
                "fallback_audible" to (!fgsStarted && config.audibleCallsChannelId.isNotBlank())
                    .toString(),
            ),
        )

        // Если приложение на переднем плане — сразу открываем экран звонка.
        val isInForeground = runCatching { hostBridge.isAppInForeground() }.getOrDefault(false)
        // In the foreground the call screen starts right away, in addition to the ring. NEW_TASK
        // is required because the context is not an Activity. A failed start is only logged, with
        // started set to false.
        if (isInForeground) {
            val started = runCatching {
                context.startActivity(
                    Intent(contentIntent).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
                )
            }.isSuccess
            logSink.info(
                "group_call_push_foreground_screen",
                mapOf(
                    "transport" to transport.wireName,
                    "variant" to variantWire,
                    "call_id" to spec.callId,
                    "room_id" to spec.roomId,
                    "started" to started.toString(),
                ),
            )
        }
    }

    // Беззвучное уведомление о групповом звонке, когда пользователь занят.
    private fun showGroupCallSilentNotification(
        context: Context,
        config: PushNotificationConfig,
        hostBridge: PushHostBridge,
        logSink: PushLogSink,
        transport: PushTransport,
        variantWire: String,
        spec: PushGroupCallNotificationIntentSpec,
    ) {
        // Uses the join intent as the tap target; if the host has none, nothing is shown or
        // logged.
        val contentIntent = hostBridge.buildGroupCallJoinIntent(spec) ?: return
        val pi = PendingIntent.getActivity(
            context,
            GROUP_CALL_JOIN_REQUEST_CODE,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Low priority on the muted channel with the same 30 s timeout as a ring, so the notice
        // clears itself about when a ring would end.
        val notification = NotificationCompat.Builder(context, config.silentMessagesChannelId)
            .setContentTitle("Групповой звонок · ${spec.roomTitle}")
            .setContentText("${spec.startedByName} — нажмите, чтобы присоединиться")
            .setSmallIcon(config.smallIconRes)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setTimeoutAfter(CALL_TIMEOUT_MS)
            .build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Shares the ring's id, so a later ring for a group call replaces this notice and a group
        // cancel removes it.
        notificationManager.notify(GROUP_CALL_NOTIFICATION_ID, notification)
        logSink.info(
            "notification_posted",
            mapOf(
                "transport" to transport.wireName,
                "variant" to variantWire,
                "kind" to "group_call_silent",
                "notification_id" to GROUP_CALL_NOTIFICATION_ID.toString(),
                "call_id" to spec.callId,
                "room_id" to spec.roomId,
            ),
        )
    }

    /**
     * Shared counter behind the rotating generic message ids, kept for the life of the process.
     */
    private var messageIdCounter = 0
    /**
     * Request codes for the 1:1 ring's content, accept and decline PendingIntents.
     */
    private const val CALL_CONTENT_REQUEST_CODE = 7000
    private const val CALL_ACCEPT_REQUEST_CODE = 7001
    private const val CALL_DECLINE_REQUEST_CODE = 7002
    /**
     * Group-call request codes differ from the 1:1 ones, so a group ring's PendingIntents never
     * match a 1:1 ring's.
     */
    private const val GROUP_CALL_CONTENT_REQUEST_CODE = 7202
    private const val GROUP_CALL_JOIN_REQUEST_CODE = 7203
    private const val GROUP_CALL_DISMISS_REQUEST_CODE = 7204
}
