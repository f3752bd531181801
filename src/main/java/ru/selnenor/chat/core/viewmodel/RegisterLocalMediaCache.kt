/*
 * Archives a sender's local media file unless an archived entry already exists for the same
 * message id and media kind. Exceptions from the lookup or from archiving are swallowed and only
 * change which log event is written.
 */
package ru.selnenor.chat.core.viewmodel

import java.io.File
import ru.selnenor.chat.core.media.MediaArchiver

/**
 * Архивирует локальный файл медиа отправителя через [MediaArchiver], если он ещё не в архиве.
 */
internal fun BaseChatDetailViewModel.archiveLocalMedia(
    messageId: String,
    mediaKind: String,
    archiver: MediaArchiver,
    source: File,
    displayName: String?,
    mimeType: String?,
) {
    // A lookup that throws counts as not archived, so archiving is still attempted.
    val alreadyInArchive = runCatching {
        archiver.findArchived(messageId = messageId, mediaKind = mediaKind)
    }.getOrNull()
    if (alreadyInArchive != null) {
        logBase("i", "event=media_download_archive_already_exists msg_id=$messageId uri=$alreadyInArchive")
        return
    }
    val stored = runCatching {
        archiver.archive(
            messageId = messageId,
            sourceFile = source,
            displayName = displayName ?: source.name,
            mimeType = mimeType,
            mediaKind = mediaKind,
        )
    }.getOrNull()
    if (stored != null) {
        logBase("iNow", "event=media_download_archived_sender msg_id=$messageId uri=$stored kind=$mediaKind")
    } else {
        logBase("i", "event=media_download_archive_skipped_sender msg_id=$messageId kind=$mediaKind")
    }
}
