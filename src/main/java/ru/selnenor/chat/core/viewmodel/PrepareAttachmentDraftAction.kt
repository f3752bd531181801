/*
 * Turns a picked content Uri into an attachment draft: the file is prepared on the IO dispatcher,
 * any earlier draft file is cleaned up, and the new draft is kept in preparedAttachmentDraft and
 * shown in UI state under a fresh local id. If preparation throws, a file-prepare notice is set
 * and the earlier draft stays as it was.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.chat.core.media.cleanup
import ru.selnenor.chat.core.media.prepareChatMediaUpload
import ru.selnenor.chat.core.media.toPendingAttachment

internal suspend fun BaseChatDetailViewModel.prepareAttachmentDraftFlow(ctx: Context, uri: Uri) {
    val attachmentRoomId = _uiState.value.roomId
    _uiState.value = _uiState.value.copy(attachmentError = null)
    logBase("iNow", "event=chat_attachment_draft_prepare_start room_id=$attachmentRoomId")
    val draft = try {
        withContext(Dispatchers.IO) { prepareChatMediaUpload(ctx, uri) }
    } catch (e: Exception) {
        _uiState.value = _uiState.value.copy(attachmentError = ChatDetailNotice.FilePrepareFailed)
        logBase(
            "e",
            "event=chat_attachment_draft_prepare_failed room_id=$attachmentRoomId " +
                "type=${e::class.java.simpleName} message=${e.message}",
        )
        return
    }

    preparedAttachmentDraft?.let { old ->
        if (old.file.absolutePath != draft.file.absolutePath) {
            old.cleanup()
        }
    }

    val localId = "draft-${UUID.randomUUID()}"
    preparedAttachmentDraft = draft
    _uiState.value = _uiState.value.copy(
        attachmentDraft = draft.toPendingAttachment(localId = localId),
    )

    logBase(
        "iNow",
        "event=chat_attachment_draft_ready room_id=$attachmentRoomId local_id=$localId " +
            "media_type=${draft.mediaType} mime=${draft.mimeType} file_size=${draft.file.length()}",
    )
}
