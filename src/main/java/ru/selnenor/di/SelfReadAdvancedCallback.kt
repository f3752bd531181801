/*
 * Builds a suspend callback that, for each chat id it receives, calls
 * ParentPushPayloadHandler.cancelChatNotification with the captured context and the fixed string
 * "self_read_other_device".
 */
package ru.selnenor.di

import android.content.Context
import ru.selnenor.data.push.ParentPushPayloadHandler

internal fun selfReadAdvancedCallback(appContext: Context): suspend (String) -> Unit =
    { chatId ->
        ParentPushPayloadHandler.cancelChatNotification(
            appContext,
            chatId,
            "self_read_other_device",
        )
    }
