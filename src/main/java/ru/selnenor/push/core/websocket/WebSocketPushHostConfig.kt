package ru.selnenor.push.core.websocket

import android.app.Notification
import android.content.Context
import ru.selnenor.push.core.PushLogSink

/**
 * Settings and callbacks the host supplies; only logSink may be omitted, defaulting to null.
 * topicProvider answers null while no WebSocket registration (and so no topic) exists.
 */
data class WebSocketPushHostConfig(
    val baseUrl: String,
    val payloadHandler: (Context, String) -> Unit,
    val foregroundNotificationProvider: (Context) -> Notification,
    val shouldRunProvider: suspend () -> Boolean,
    val topicProvider: suspend () -> String?,
    val logSink: PushLogSink? = null,
)
