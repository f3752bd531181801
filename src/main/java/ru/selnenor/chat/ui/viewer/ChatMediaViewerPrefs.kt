/*
 * Reads and stores the viewer's navigation-buttons flag in a private SharedPreferences file; both
 * functions share the same file name and key constants.
 */
package ru.selnenor.chat.ui.viewer

import android.content.Context

fun isChatMediaViewerNavigationButtonsEnabled(context: Context): Boolean {
    // The default is false, so the arrows stay off until the setting is written.
    return context.getSharedPreferences(CHAT_MEDIA_VIEWER_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_SHOW_NAVIGATION_BUTTONS, false)
}

fun setChatMediaViewerNavigationButtonsEnabled(context: Context, enabled: Boolean) {
    // apply() updates the in-memory value at once and writes it to disk in the background.
    context.getSharedPreferences(CHAT_MEDIA_VIEWER_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_SHOW_NAVIGATION_BUTTONS, enabled)
        .apply()
}

private const val CHAT_MEDIA_VIEWER_PREFS = "chat_media_viewer_prefs"

private const val KEY_SHOW_NAVIGATION_BUTTONS = "show_navigation_buttons"
