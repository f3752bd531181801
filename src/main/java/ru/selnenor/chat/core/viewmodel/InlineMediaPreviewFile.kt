/*
 * Writes a message attachment's response body into the chat media cache under the message's media
 * file name and returns the file that was produced.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import java.io.File
import okhttp3.ResponseBody
import ru.selnenor.chat.core.media.cacheChatMediaDownload
import ru.selnenor.chat.core.model.Message

internal suspend fun BaseChatDetailViewModel.cacheInlineMediaPreviewFile(context: Context, messageId: String, message: Message, body: ResponseBody): File {
    // Each progress value is truncated to Int and stored against the message id.
    val outputFile = cacheChatMediaDownload(context, messageId, message.mediaFileName, body) { progress ->
        setDownloadProgress(messageId, progress.toInt())
    }
    return outputFile
}
