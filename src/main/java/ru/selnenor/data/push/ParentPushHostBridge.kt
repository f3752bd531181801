/*
 * Connects the parent app to the shared push layer: push code calls these overrides to log
 * bootstrap changes, start chat catch-up, trigger media reupload, reconnect call signaling and
 * build the Intents fired by message, missed-call, one-to-one and group call notifications. The
 * sync manager, repository and download manager may be null; the requests that use them then do
 * nothing. Resolving a chat conversation returns a letter avatar at once and launches a background
 * job that publishes a launcher shortcut once per room. The set that tracks published rooms lives
 * in the companion object and is shared by every instance. Busy-state and foreground checks read
 * static state from the call UI classes and the platform.
 */
package ru.selnenor.data.push

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.selnenor.MainActivity
import ru.selnenor.call.core.signaling.CallSignalHandler
import ru.selnenor.call.ui.CallService
import ru.selnenor.call.ui.CallUiRuntime
import ru.selnenor.call.ui.IncomingCallActivity
import ru.selnenor.call.ui.IncomingCallRingService
import ru.selnenor.chat.core.media.MediaDownloadManager
import ru.selnenor.chat.core.repository.ChatRepository
import ru.selnenor.chat.core.sync.ChatSyncManager
import ru.selnenor.chat.ui.util.resolveMediaUrl
import ru.selnenor.data.BackendUrlSetting
import ru.selnenor.platform.core.logging.LogCollector
import ru.selnenor.push.core.PushAppVariant
import ru.selnenor.push.core.PushBootstrapConfig
import ru.selnenor.push.core.PushCallBusyState
import ru.selnenor.push.core.PushCallNotificationIntentSpec
import ru.selnenor.push.core.PushChatConversationInfo
import ru.selnenor.push.core.PushChatConversationSpec
import ru.selnenor.push.core.PushGroupCallNotificationIntentSpec
import ru.selnenor.push.core.PushHostBridge
import ru.selnenor.push.core.PushMessageNotificationIntentSpec
import ru.selnenor.ui.util.avatarGradientLetter
import ru.selnenor.ui.util.avatarSquareCrop

/**
 * The three nullable collaborators default to null. When chatRepository is null, group shortcuts
 * get letter avatars. When the other two are null, their requests only log wired=false.
 */
class ParentPushHostBridge(
    context: Context,
    private val log: LogCollector,
    private val callSignalHandler: CallSignalHandler,
    private val chatSyncManager: ChatSyncManager? = null,
    private val chatRepository: ChatRepository? = null,
    private val mediaDownloadManager: MediaDownloadManager? = null,
) : PushHostBridge {
    /**
     * Only the application context is kept, so Intents, Coil requests and shortcut calls never
     * hold a reference to the caller's activity.
     */
    private val appContext = context.applicationContext
    /**
     * Used only by requestCallReconnect, for structured events whose fields are passed as a map.
     */
    private val pushLogSink = PushLogCollectorSink("PushHostBridge", log)

    /**
     * Its wireName is written into most log lines below.
     */
    override val appVariant: PushAppVariant = PushAppVariant.PARENT

    override fun onPushBootstrapUpdated(config: PushBootstrapConfig) {
        log.i(
            "PushHostBridge",
            "event=push_host_bridge_bootstrap_updated variant=${appVariant.wireName} transport=${config.transport.wireName} subscription_id=${config.subscriptionId} device_id=${config.deviceId}",
        )
    }

    override fun requestChatSync(reason: String) {
        log.iNow(
            "PushHostBridge",
            "event=push_host_bridge_chat_sync_requested variant=${appVariant.wireName} reason=$reason wired=${chatSyncManager != null} build_marker=2026-07-31-pushfix-r1",
            "Y",
        )
        // A null manager makes this a silent no-op. An exception is logged as a warning with only
        // its class name and is not rethrown to the push caller.
        runCatching { chatSyncManager?.kickCatchup(reason) }
            .onFailure {
                log.w(
                    "PushHostBridge",
                    "event=push_host_bridge_chat_sync_failed reason=$reason type=${it.javaClass.simpleName}",
                    "Y",
                )
            }
    }

    override fun onMediaReuploadRequested(messageId: String) {
        log.iNow(
            "PushHostBridge",
            "event=push_host_bridge_media_reupload message_id=$messageId wired=${mediaDownloadManager != null}",
            "Y",
        )
        // Same contract as requestChatSync: null means no-op, and a throw is only logged.
        runCatching { mediaDownloadManager?.performReupload(messageId) }
            .onFailure {
                log.w(
                    "PushHostBridge",
                    "event=push_host_bridge_media_reupload_failed message_id=$messageId type=${it.javaClass.simpleName}",
                    "Y",
                )
            }
    }

    /**
     * Returns immediately. The shortcut is published asynchronously, so the shortcutId may refer
     * to a shortcut that is not pushed yet. The seed prefers the sender: sender "Ann" in room
     * "Team" gives an "Ann" avatar. If generation throws, senderAvatar is null.
     */
    override fun resolveChatConversation(spec: PushChatConversationSpec): PushChatConversationInfo {
        val largeIconSeed = spec.senderName.ifBlank { spec.roomName }
        val largeIcon = runCatching {
            avatarGradientLetter(
                largeIconSeed,
                BRAND_PRIMARY_ARGB,
                BRAND_ACCENT_ARGB,
                PERSON_ICON_PX,
            )
        }.getOrNull()
        // Шорткат диалога публикуется один раз на комнату, в фоне.
        publishConversationShortcutOnce(spec)
        // This id must match the one built in publishConversationShortcutOnce, so the notification
        // and the shortcut refer to the same conversation.
        return PushChatConversationInfo(
            senderAvatar = largeIcon,
            shortcutId = "chat_${spec.roomId}",
        )
    }

    /** Публикует динамический шорткат диалога, если для комнаты он ещё не публиковался. */
    private fun publishConversationShortcutOnce(spec: PushChatConversationSpec) {
        // add is atomic on the concurrent set. If two pushes for one room arrive together, only
        // the first launches a job. After a success the room stays in the set for the life of the
        // process, so later renames are not republished.
        if (!publishedShortcutRooms.add(spec.roomId)) return
        shortcutScope.launch {
            runCatching {
                // Аватарка только для групп — из локального кэша комнаты.
                val cachedRoom = if (spec.isGroup) chatRepository?.getCachedRoom(spec.roomId) else null
                val avatarUrl = cachedRoom?.avatarUrl?.takeIf { it.isNotBlank() }

                // A load that throws, or a result that is not a BitmapDrawable, gives null. The
                // code then uses the letter avatar instead of failing the whole job.
                val photo: Bitmap? = avatarUrl?.let { rawUrl ->
                    runCatching {
                        val request = ImageRequest.Builder(appContext)
                            .data(resolveMediaUrl(rawUrl, BackendUrlSetting.resolve("https://api.chat-service.example/")))
                            .allowHardware(false) // Bitmap нужен нам самим, не экрану
                            .networkCachePolicy(CachePolicy.DISABLED) // без сетевого кэша
                            .build()
                        // execute suspends; it runs on the IO dispatcher of shortcutScope.
                        val drawable = Coil.imageLoader(appContext).execute(request).drawable
                        (drawable as? BitmapDrawable)?.bitmap
                    }.getOrNull()
                }

                val shortcutIcon = if (photo != null) {
                    avatarSquareCrop(photo, SHORTCUT_ICON_PX)
                } else {
                    // Без фото — буквенная аватарка по имени комнаты или отправителя.
                    val letterSeed = spec.roomName.ifBlank { spec.senderName }
                    avatarGradientLetter(
                        letterSeed,
                        BRAND_PRIMARY_ARGB,
                        BRAND_ACCENT_ARGB,
                        SHORTCUT_ICON_PX,
                    )
                }

                // Uses the same room extras as buildMessageNotificationIntent. Only
                // extra_open_source differs ("shortcut" versus "push").
                val openIntent = Intent(appContext, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    putExtra("extra_chat_room_id", spec.roomId)
                    putExtra("extra_chat_room_name", spec.roomName)
                    putExtra("extra_open_source", "shortcut")
                }
                // Fallback order is room name, then sender, then "Чат". A 50-character room name
                // is cut to 40 characters for the short label and kept whole in the long label
                // (limit 60).
                val shortcut = ShortcutInfoCompat.Builder(appContext, "chat_${spec.roomId}")
                    .setShortLabel(spec.roomName.ifBlank { spec.senderName }.ifBlank { "Чат" }.take(40))
                    .setLongLabel(spec.roomName.ifBlank { spec.senderName }.ifBlank { "Чат" }.take(60))
                    .setLongLived(true)
                    .setIcon(IconCompat.createWithAdaptiveBitmap(shortcutIcon))
                    .setIntent(openIntent)
                    .build()
                // pushDynamicShortcut adds the shortcut, or updates an existing one with the same
                // id.
                ShortcutManagerCompat.pushDynamicShortcut(appContext, shortcut)
                log.i(
                    "PushHostBridge",
                    "event=push_conversation_shortcut_published room_id=${spec.roomId} has_photo=${photo != null}",
                )
            }.onFailure {
                // After a failure the room is removed from the set, so the next push for it starts
                // a fresh attempt.
                publishedShortcutRooms.remove(spec.roomId) // позволить следующий сигнал
                log.w(
                    "PushHostBridge",
                    "event=push_conversation_shortcut_failed room_id=${spec.roomId} type=${it.javaClass.simpleName}",
                )
            }
        }
    }

    /**
     * Holding the scope and set here makes the publish-once rule hold across all bridge instances
     * in the process, not per instance.
     */
    companion object {
        private const val BRAND_PRIMARY_ARGB = -0x9C990F
        private const val BRAND_ACCENT_ARGB = -0x13B767
        /**
         * Passed only on the group ring path; the one-to-one ring call passes no id.
         */
        private const val GROUP_CALL_RING_NOTIFICATION_ID = 7201
        /**
         * Notification avatars are drawn at 192 px, shortcut icons at 288 px.
         */
        private const val PERSON_ICON_PX = 192
        private const val SHORTCUT_ICON_PX = 288
        /** Dispatchers.IO — загрузка аватарки Coil'ом; сеть вне main thread. */
        private val shortcutScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /** Какие room_id уже опубликовали шорткат в этом процессе. */
        private val publishedShortcutRooms = ConcurrentHashMap.newKeySet<String>()
    }

    /**
     * Emits two structured events and a log line before calling connect. A failure is logged at
     * error level with its message and is not rethrown.
     */
    override fun requestCallReconnect(reason: String) {
        pushLogSink.info("call_wake_started", mapOf("variant" to appVariant.wireName, "reason" to reason))
        pushLogSink.info("signaling_reconnect_started", mapOf("variant" to appVariant.wireName, "reason" to reason))
        log.iNow(
            "PushHostBridge",
            "event=push_host_bridge_call_reconnect_requested variant=${appVariant.wireName} reason=$reason",
        )
        runCatching { callSignalHandler.connect() }
            .onFailure {
                log.e(
                    "PushHostBridge",
                    "event=push_host_bridge_call_reconnect_failed variant=${appVariant.wireName} reason=$reason type=${it.javaClass.simpleName} message=${it.message}",
                )
            }
    }

    /**
     * Opens MainActivity. SINGLE_TOP plus CLEAR_TOP reuses an existing instance, and NEW_TASK is
     * needed when starting from a non-activity context.
     */
    override fun buildMessageNotificationIntent(spec: PushMessageNotificationIntentSpec): Intent =
        Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            // Putting requestCode in the action makes each notification's Intent distinct under
            // Intent.filterEquals, which ignores extras.
            action = "ru.selnenor.action.OPEN_NOTIFICATION_${spec.requestCode}"
            if (spec.chatRoomId != null) {
                putExtra("extra_chat_room_id", spec.chatRoomId)
                // If the spec has no room name, the notification title is used instead.
                putExtra("extra_chat_room_name", spec.chatRoomName ?: spec.title)
                putExtra("extra_open_source", "push")
            }
            if (spec.openContacts) {
                putExtra("extra_open_contacts", true)
                spec.contactRequestId?.let { putExtra("extra_contact_request_id", it) }
            }
            if (spec.openGuardianApprovals) {
                putExtra("extra_open_guardian_approvals", true)
                spec.guardianRequestId?.let { putExtra("extra_guardian_request_id", it) }
            }
            // Zero means there is no notification to dismiss. Any other id is sent under the same
            // key the missed-call callback uses.
            if (spec.dismissNotificationId != 0) {
                putExtra("extra_missed_call_notification_id", spec.dismissNotificationId)
            }
        }

    /**
     * Sets no action. The call details travel only in the callback extras.
     */
    override fun buildMissedCallCallbackIntent(spec: PushCallNotificationIntentSpec): Intent =
        Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_callback_peer_id", spec.callerId)
            putExtra("extra_callback_peer_name", spec.callerName)
            putExtra("extra_callback_call_type", spec.callType)
            putExtra("extra_callback_room_id", spec.roomId)
            if (spec.missedNotificationId != 0) {
                putExtra("extra_missed_call_notification_id", spec.missedNotificationId)
            }
        }

    /**
     * Opens the incoming-call screen without auto-accept. The pending flag goes along so the
     * screen receives it.
     */
    override fun buildIncomingCallContentIntent(spec: PushCallNotificationIntentSpec): Intent =
        Intent(appContext, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_call_id", spec.callId)
            putExtra("extra_caller_id", spec.callerId)
            putExtra("extra_caller_name", spec.callerName)
            putExtra("extra_call_type", spec.callType)
            putExtra("extra_call_room_id", spec.roomId)
            putExtra("extra_call_pending", spec.pending)
        }

    /**
     * Differs from the content intent in one way: it sets auto_accept=true and sends no pending
     * flag.
     */
    override fun buildIncomingCallAcceptIntent(spec: PushCallNotificationIntentSpec): Intent =
        Intent(appContext, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_call_id", spec.callId)
            putExtra("extra_caller_id", spec.callerId)
            putExtra("extra_caller_name", spec.callerName)
            putExtra("extra_call_type", spec.callType)
            putExtra("extra_call_room_id", spec.roomId)
            putExtra("auto_accept", true)
        }

    /**
     * The decline action and the call id are all the screen receives here; caller details are not
     * included.
     */
    override fun buildIncomingCallDeclineIntent(spec: PushCallNotificationIntentSpec): Intent =
        Intent(appContext, IncomingCallActivity::class.java).apply {
            action = "ru.selnenor.call.ui.ACTION_DECLINE_CALL"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_call_id", spec.callId)
        }

    override fun dismissIncomingCallUi(callId: String) {
        // Delegates to the activity's static cancel hook, keyed by call id.
        IncomingCallActivity.requestRemoteCancel(callId)
    }

    override fun startCallRingForegroundService(spec: PushCallNotificationIntentSpec, notification: Notification): Boolean {
        // Returns the service's own start result unchanged, so callers learn whether the
        // foreground service came up.
        return IncomingCallRingService.start(appContext, spec.callId, notification)
    }

    override fun stopCallRingForegroundService(callId: String) {
        // Passes the call id, so the service can decide whether the stop matches the call it is
        // ringing for.
        IncomingCallRingService.stop(appContext, callId)
    }

    // --- Групповые звонки ---

    override fun buildGroupCallContentIntent(spec: PushGroupCallNotificationIntentSpec): Intent =
        Intent(appContext, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_is_group_call", true)
            putExtra("extra_call_id", spec.callId)
            putExtra("extra_call_room_id", spec.roomId)
            putExtra("extra_group_room_title", spec.roomTitle)
            putExtra("extra_call_type", spec.callType)
            putExtra("extra_caller_id", spec.startedById)
            putExtra("extra_caller_name", spec.startedByName)
        }

    /**
     * Joining opens MainActivity, not the call screen. It uses its own group-call keys, separate
     * from the one-to-one extras.
     */
    override fun buildGroupCallJoinIntent(spec: PushGroupCallNotificationIntentSpec): Intent =
        Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_group_call_id", spec.callId)
            putExtra("extra_group_call_room_id", spec.roomId)
            putExtra("extra_group_call_room_title", spec.roomTitle)
            putExtra("extra_group_call_type", spec.callType)
        }

    /**
     * Reuses the one-to-one decline action, with extra_is_group_call added so the screen can tell
     * the two apart.
     */
    override fun buildGroupCallDismissIntent(spec: PushGroupCallNotificationIntentSpec): Intent =
        Intent(appContext, IncomingCallActivity::class.java).apply {
            action = "ru.selnenor.call.ui.ACTION_DECLINE_CALL"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("extra_is_group_call", true)
            putExtra("extra_call_id", spec.callId)
        }

    /**
     * Same service as one-to-one ringing, but with a separate notification id.
     */
    override fun startGroupCallRingForegroundService(spec: PushGroupCallNotificationIntentSpec, notification: Notification): Boolean {
        return IncomingCallRingService.start(
            appContext,
            spec.callId,
            notification,
            GROUP_CALL_RING_NOTIFICATION_ID,
        )
    }

    /**
     * The first matching branch wins. With an active group in room "r1": incoming "r1" gives
     * IN_THIS_GROUP_CALL and "r2" gives IN_CALL. With no group or call active but a ring service
     * holding a call id, the result is RINGING. A missing call host counts as no active group.
     */
    override fun currentCallBusyState(incomingGroupRoomId: String): PushCallBusyState? {
        // Групповой звонок в этой же комнате — IN_THIS_GROUP_CALL; любой другой активный
        // звонок — IN_CALL; идущий входящий звонок — RINGING; иначе не заняты.
        val groupController = CallUiRuntime.hostOrNull()?.groupCallController()
        val activeGroupRoom = groupController?.activeBusinessRoomId()
        log.iNow(
            "PushHostBridge",
            "event=group_call_busy_probe room_id=$incomingGroupRoomId " +
                "group_room=${activeGroupRoom ?: "none"} call_active=${CallService.isCallActive} " +
                "ring_active=${IncomingCallRingService.activeCallId != null} " +
                "build_marker=2026-07-14-groupcall-ux-r1",
            "Y",
        )
        return when {
            activeGroupRoom != null && activeGroupRoom == incomingGroupRoomId ->
                PushCallBusyState.IN_THIS_GROUP_CALL
            activeGroupRoom != null || CallService.isCallActive -> PushCallBusyState.IN_CALL
            IncomingCallRingService.activeCallId != null || IncomingCallActivity.hasLiveScreen() ->
                PushCallBusyState.RINGING
            else -> null
        }
    }

    /**
     * getMyMemoryState fills in the passed object. Lower importance values mean more important, so
     * only IMPORTANCE_FOREGROUND or lower counts. Foreground-service and visible states have
     * larger values and return false.
     */
    override fun isAppInForeground(): Boolean {
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        return myProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
