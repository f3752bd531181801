package ru.selnenor.data.push

import android.content.Context
import ru.selnenor.push.core.notification.PushChatNotificationPrefs

/**
 * The user's chat notification settings, kept in the `notification_prefs` shared preferences.
 * Keys that were never written read as the defaults of [PushChatNotificationPrefs].
 */
object NotificationPrefs {
    internal const val PREFS_NAME = "notification_prefs"
    internal const val KEY_DM_ENABLED = "dm_enabled"
    internal const val KEY_GROUPS_ENABLED = "groups_enabled"
    internal const val KEY_SHOW_PREVIEW = "show_preview"
    internal const val KEY_SOUND_ENABLED = "sound_enabled"
    internal const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    internal const val KEY_CHANNEL_VERSION = "channel_version"

    /** Reads the current settings; each call reads the preferences again. */
    fun snapshot(context: Context): PushChatNotificationPrefs {
        val defaults = PushChatNotificationPrefs()
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return PushChatNotificationPrefs(
            dmEnabled = prefs.getBoolean(KEY_DM_ENABLED, defaults.dmEnabled),
            groupsEnabled = prefs.getBoolean(KEY_GROUPS_ENABLED, defaults.groupsEnabled),
            showPreview = prefs.getBoolean(KEY_SHOW_PREVIEW, defaults.showPreview),
            soundEnabled = prefs.getBoolean(KEY_SOUND_ENABLED, defaults.soundEnabled),
            vibrationEnabled = prefs.getBoolean(KEY_VIBRATION_ENABLED, defaults.vibrationEnabled),
            channelVersion = prefs.getInt(KEY_CHANNEL_VERSION, defaults.channelVersion),
        )
    }
}
