package ru.selnenor.ui.settings

import android.content.Context
import ru.selnenor.data.push.NotificationPrefs
import ru.selnenor.data.push.NotificationPrefs.KEY_CHANNEL_VERSION
import ru.selnenor.data.push.NotificationPrefs.KEY_DM_ENABLED
import ru.selnenor.data.push.NotificationPrefs.KEY_GROUPS_ENABLED
import ru.selnenor.data.push.NotificationPrefs.KEY_SHOW_PREVIEW
import ru.selnenor.data.push.NotificationPrefs.KEY_SOUND_ENABLED
import ru.selnenor.data.push.NotificationPrefs.KEY_VIBRATION_ENABLED
import ru.selnenor.data.push.NotificationPrefs.PREFS_NAME
import ru.selnenor.push.core.notification.PushChatNotificationPrefs

/**
 * Writes the chat notification settings that [NotificationPrefs] reads (same `notification_prefs`
 * file and keys). Sound and vibration belong to the notification channel, which cannot change
 * once created, so changing either bumps the channel version and the push layer creates a fresh
 * channel.
 */
object NotificationPrefsEditor {
    /** The stored settings, as the push layer sees them. */
    fun read(context: Context): PushChatNotificationPrefs = NotificationPrefs.snapshot(context)

    fun setDmEnabled(context: Context, enabled: Boolean) = put(context, KEY_DM_ENABLED, enabled, bumpChannel = false)

    fun setGroupsEnabled(context: Context, enabled: Boolean) = put(context, KEY_GROUPS_ENABLED, enabled, bumpChannel = false)

    fun setShowPreview(context: Context, enabled: Boolean) = put(context, KEY_SHOW_PREVIEW, enabled, bumpChannel = false)

    fun setSoundEnabled(context: Context, enabled: Boolean) = put(context, KEY_SOUND_ENABLED, enabled, bumpChannel = true)

    fun setVibrationEnabled(context: Context, enabled: Boolean) =
        put(context, KEY_VIBRATION_ENABLED, enabled, bumpChannel = true)

    private fun put(context: Context, key: String, value: Boolean, bumpChannel: Boolean): PushChatNotificationPrefs {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit().putBoolean(key, value)
        if (bumpChannel) {
            editor.putInt(KEY_CHANNEL_VERSION, prefs.getInt(KEY_CHANNEL_VERSION, PushChatNotificationPrefs().channelVersion) + 1)
        }
        // commit, so the snapshot returned below already holds the new value.
        editor.commit()
        return read(context)
    }
}
