/*
 * Sends a recorded round video note. It first tries to transcode the recording to a square video
 * in the cache and uploads whichever file results as a round video attachment. On success it
 * appends the returned message to the UI state once and registers the sent file as that message's
 * local media; on failure it sets a notice. Finally it deletes the raw recording once it is no
 * longer needed.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import ru.selnenor.chat.core.media.ChatVideoCompressor
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.repository.VoiceMessagesNotAllowedException
import java.io.File
import java.util.UUID

internal suspend fun BaseChatDetailViewModel.sendVideoNoteWork(
    ctx: Context,
    result: VideoNoteRecorder.Result,
    roomId: String,
) {
    // A null result falls back to the original recording, so the note is still sent, just
    // untranscoded.
    val transcodedCandidate = ChatVideoCompressor.compressToSquare(ctx, result.file, File(ctx.cacheDir, "video_note"))
    val outFile = transcodedCandidate ?: result.file
    logBase("iNow", "event=video_note_transcoded square=${transcodedCandidate != null} out_bytes=${outFile.length()}")
    // chatRepository must already be set when this runs, since the !! throws otherwise.
    val repo = chatRepository!!
    // This flag records success so that the cleanup after fold knows whether the raw file may be
    // deleted.
    var sent = false
    // Each call gets a fresh random uploadId.
    repo.sendAttachment(
        roomId = roomId,
        caption = "",
        file = outFile,
        mimeType = "video/mp4",
        mediaType = "video",
        uploadId = UUID.randomUUID().toString(),
        isRound = true,
    ).fold(
        onSuccess = { msg ->
            sent = true
            if (msg.id !in messageIds) {
                // The id check keeps the message list free of duplicates if this message is
                // already present.
                messageIds.add(msg.id)
                _uiState.value =
                    _uiState.value.copy(
                        messages = _uiState.value.messages + msg,
                    )
            }
            registerLocalMediaCache(
                messageId = msg.id,
                previewPath = null,
                fullPath = outFile.absolutePath,
                mediaKind = "video",
                mimeType = "video/mp4",
                displayName = msg.mediaFileName?.takeIf { it.isNotBlank() } ?: "vnote.mp4",
            )
            logBase("iNow", "event=video_note_sent message_id=${msg.id} is_round=${msg.isRound} duration_ms=${result.durationMs}")
        },
        onFailure = { e ->
            val isPrivacy = e is VoiceMessagesNotAllowedException
            _uiState.value =
                _uiState.value.copy(
                    error = if (isPrivacy) ChatDetailNotice.VideoNoteNotAllowed else ChatDetailNotice.VideoNoteSendFailed,
                )
            logBase("iNow", "event=video_note_send_failed type=${e.javaClass.simpleName} privacy_blocked=$isPrivacy message=${e.message}")
        },
    )
    // Runs after both success and failure; a failed delete is ignored. The raw recording is kept
    // when it was sent as is, since it then backs the local media cache.
    runCatching { if (!sent || outFile != result.file) result.file.delete() }
}
