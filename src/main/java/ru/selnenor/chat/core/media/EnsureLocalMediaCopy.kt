package ru.selnenor.chat.core.media

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.repository.ChatRepository

/**
 * A local file with the medium of [message]: the copy already in the chat media folder, else a
 * fresh download through [chatRepository] stored there. Null when the message has no medium or
 * the download fails.
 */
suspend fun ensureLocalMediaCopy(
    context: Context,
    chatRepository: ChatRepository,
    message: Message,
): File? = withContext(Dispatchers.IO) {
    findCachedChatMedia(context, message.id)?.let { return@withContext it }
    if (message.mediaUrl.isNullOrBlank() && message.mediaFileName.isNullOrBlank()) return@withContext null
    val body = chatRepository.downloadMessageMedia(message.id).getOrNull() ?: return@withContext null
    runCatching {
        body.use { cacheChatMediaDownload(context, message.id, message.mediaFileName, it) }
    }.onFailure {
        Log.w(
            "ChatMedia",
            "event=media_local_copy_failed msg_id=${message.id.take(8)} type=${it.javaClass.simpleName}",
        )
    }.getOrNull()
}
