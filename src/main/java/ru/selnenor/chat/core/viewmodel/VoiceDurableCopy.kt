/*
 * Writes a downloaded voice body to the chat media cache and returns the file.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context

import java.io.File

import okhttp3.ResponseBody

import ru.selnenor.chat.core.media.cacheChatMediaDownload
import ru.selnenor.chat.core.model.Message

internal fun cacheVoiceDurableCopy(
    ctx: Context,
    messageId: String,
    message: Message,
    body: ResponseBody,
): File {
    // A missing file name falls back to "voice.m4a", the same hint the inline preview uses.
    return cacheChatMediaDownload(
        context = ctx,
        messageId = messageId,
        fileNameHint = message.mediaFileName ?: "voice.m4a",
        body = body,
    )
}
