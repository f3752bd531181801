/*
 * Optional sender avatar and shortcut id for a chat conversation notification; both default to
 * null.
 */
package ru.selnenor.push.core

import android.graphics.Bitmap

data class PushChatConversationInfo(
    val senderAvatar: Bitmap? = null,
    val shortcutId: String? = null,
)
