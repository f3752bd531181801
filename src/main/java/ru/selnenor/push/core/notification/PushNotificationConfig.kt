package ru.selnenor.push.core.notification

/**
 * Channel IDs, names and numeric IDs used by the push notifications.
 */
data class PushNotificationConfig(
    val messagesChannelId: String,
    val silentMessagesChannelId: String,
    val callsChannelId: String,
    val messagesChannelName: String,
    val silentMessagesChannelName: String,
    val silentMessagesChannelDescription: String,
    val callsChannelName: String,
    val missedCallsChannelId: String = "",
    val missedCallsChannelName: String = "",
    /** Base for fixed notification IDs. */
    val notificationBaseId: Int,
    val smallIconRes: Int,
    /** Tag for the WakeLock held during a call. */
    val callWakeLockTag: String,
    val foregroundMessagesChannelId: String = "",
    val foregroundMessagesChannelName: String = "",
    /** Per-chat notification settings. `null` — no per-chat logic. */
    val chatPrefs: PushChatNotificationPrefs? = null,
    /** Body placeholder used when the message preview is hidden. */
    val hiddenPreviewText: String = "Новое сообщение",
    val audibleCallsChannelId: String = "",
    val audibleCallsChannelName: String = "",
    val legacyMissedCallsChannelIds: List<String> = emptyList(),
)
