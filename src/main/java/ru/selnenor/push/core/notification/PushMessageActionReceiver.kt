/*
 * Handles the reply and mark-read actions of push notifications off the main thread. onReceive
 * reads the shared environment from PushMessageActionRuntime and drops intents that have no room
 * id. It then calls goAsync and runs the matching handler in a shared IO coroutine scope, so the
 * broadcast stays pending until that handler ends. The reply handler sends the text through the
 * host, logs, appends the reply to the room notification and may cancel one notification. The
 * mark-read handler marks the room read, cancels its notifications through
 * MessageNotificationTracker and logs.
 */
package ru.selnenor.push.core.notification

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PushMessageActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_REPLY = "ru.selnenor.push.action.CHAT_REPLY"
        const val ACTION_MARK_READ = "ru.selnenor.push.action.CHAT_MARK_READ"
        const val KEY_REPLY_TEXT = "selnenor_notification_reply"
        const val EXTRA_ROOM_ID = "extra_room_id"
        const val EXTRA_MESSAGE_ID = "extra_message_id"
        const val EXTRA_ROOM_NAME = "extra_room_name"
        const val EXTRA_IS_GROUP = "extra_is_group"
        const val EXTRA_DISMISS_NOTIFICATION_ID = "extra_dismiss_notification_id"

        /**
         * SupervisorJob keeps one failing handler from cancelling the shared scope for later
         * broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // With no installed environment the action is dropped before goAsync, so nothing is sent
        // or logged.
        val env = PushMessageActionRuntime.environmentOrNull() ?: return
        val action = intent.action.orEmpty()
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        if (roomId.isBlank()) return

        val appContext = context.applicationContext
        val pendingResult = goAsync()
        scope.launch {
            try {
                when {
                    // startsWith is used instead of equality, so an action that only begins with
                    // the constant still matches.
                    action.startsWith(ACTION_REPLY) -> handleReply(appContext, env, intent, roomId)
                    action.startsWith(ACTION_MARK_READ) -> handleMarkRead(appContext, env, intent, roomId)
                }
            } finally {
                // Finishing in finally releases the pending broadcast even when a handler throws.
                pendingResult.finish()
            }
        }
    }

    private suspend fun handleReply(
        context: Context,
        env: PushMessageActionEnvironment,
        intent: Intent,
        roomId: String,
    ) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        val replyText = remoteInput?.getCharSequence(KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
        val roomName = intent.getStringExtra(EXTRA_ROOM_NAME).orEmpty()
        val isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false)
        val queued = if (replyText.isNotEmpty()) {
            // An exception from the host becomes false instead of propagating. Blank text skips
            // sending, but the local append below still runs.
            runCatching { env.host.sendChatReply(roomId, replyText) }.getOrDefault(false)
        } else {
            false
        }
        env.logSink.info(
            "push_chat_reply",
            mapOf(
                "room_id" to roomId,
                "text_length" to replyText.length.toString(),
                "enqueued" to queued.toString(),
            ),
        )
        PushNotificationPipeline.appendLocalReplyToNotification(
            context = context,
            config = env.config,
            hostBridge = env.hostBridge,
            logSink = env.logSink,
            roomId = roomId,
            roomName = roomName,
            isGroup = isGroup,
            replyText = replyText,
        )

        // The default of -1 means a notification is cancelled only when the extra is present and
        // non-negative.
        val dismissId = intent.getIntExtra(EXTRA_DISMISS_NOTIFICATION_ID, -1)
        if (dismissId >= 0) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(dismissId)
        }
    }

    private suspend fun handleMarkRead(
        context: Context,
        env: PushMessageActionEnvironment,
        intent: Intent,
        roomId: String,
    ) {
        val fallbackMessageId = MessageNotificationTracker.lastMessageId(roomId)
        val actionMessageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
        // The tracker's last id wins; the intent's id is used only when the tracker has none, and
        // both may be null.
        val messageId = fallbackMessageId ?: actionMessageId
        val queued = runCatching { env.host.markChatRead(roomId, messageId) }.getOrDefault(false)
        MessageNotificationTracker.cancelRoom(
            context,
            env.config.notificationBaseId,
            roomId,
        )
        env.logSink.info(
            "push_chat_mark_read",
            mapOf(
                "room_id" to roomId,
                "message_id" to (messageId ?: "none"),
                "enqueued" to queued.toString(),
            ),
        )
    }
}
