package ru.selnenor.chat.core.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.MediaArchiver
import ru.selnenor.chat.core.media.PreparedChatMedia
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.media.cleanup
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository

abstract class BaseChatDetailViewModel : ViewModel() {

    private var appContext: Context? = null
    private lateinit var _uiState: kotlinx.coroutines.flow.MutableStateFlow<BaseChatDetailUiState>
    private var mediaArchiver: MediaArchiver? = null
    private var voiceRecorder: VoiceRecorder? = null
    private var scheduledMessageRepository: ScheduledMessageRepository? = null

    private lateinit var voicePlayerPositionMs: kotlinx.coroutines.flow.StateFlow<Long>

    private lateinit var roundVideoPositionMs: kotlinx.coroutines.flow.StateFlow<Long>

    private var preparedAttachmentDraft: PreparedChatMedia? = null

    open fun clearAttachmentDraft() {
        val roomId = _uiState.value.roomId
        val attachment = _uiState.value.attachmentDraft ?: return
        // A draft without a localId is left untouched and its prepared media is not cleaned up.
        val localId = attachment.localId ?: return
        preparedAttachmentDraft?.cleanup()
        preparedAttachmentDraft = null
        _uiState.value = _uiState.value.copy(attachmentDraft = null)
        logBase("iNow", "event=chat_attachment_draft_cleared room_id=$roomId local_id=$localId")
    }

    fun scheduleCurrentDraftWithAttachment(scheduledAtMs: Long) {
        if (scheduledMessageRepository == null) return
        val prepared = preparedAttachmentDraft
        if (prepared == null) {
            _uiState.value = _uiState.value.copy(
                activeNowNotice = ChatDetailNotice.ScheduleFileNotReady
            )
            return
        }
        // The in-flight flag is set before launching, so a repeated call during scheduling does
        // nothing.
        if (_uiState.value.scheduleSendInFlight) return
        _uiState.value = _uiState.value.copy(scheduleSendInFlight = true)

        val state = _uiState.value
        val senderId = state.currentUserId
        // The sender name is empty when the current user is not among the members.
        val senderName = state.members.find { it.userId == senderId }?.name ?: ""
        val text = state.messageText.trim()
        val replyToId = state.replyingTo?.id

        viewModelScope.launch {
            scheduleDraftWithAttachment(
                senderId = senderId,
                senderName = senderName,
                text = text,
                replyToId = replyToId,
                scheduledAtMs = scheduledAtMs,
                attachment = prepared
            )
        }
    }

    protected fun setUploadProgress(localId: String, pct: Int) {
        val current = _uiState.value.mediaUploadProgress
        // Skips emitting a new state when the percentage has not changed.
        if (current[localId] == pct) return
        _uiState.value = _uiState.value.copy(
            mediaUploadProgress = current + (localId to pct)
        )
    }

    protected fun clearUploadProgress(localId: String) {
        val current = _uiState.value.mediaUploadProgress
        if (localId !in current) return
        _uiState.value = _uiState.value.copy(mediaUploadProgress = current - localId)
    }

    protected fun registerLocalMediaCache(
        messageId: String,
        previewPath: String?,
        fullPath: String?,
        mediaKind: String = "video",
        mimeType: String? = null,
        displayName: String? = null
    ) {
        val context = appContext ?: return
        val cacheDirPath = context.cacheDir.absolutePath
        // Only files under cacheDir are moved to persistent storage; if the move returns null, the
        // original path is kept.
        val resolvedFullPath = fullPath
            ?.takeIf { it.startsWith(cacheDirPath) }
            ?.let { promoteToFilesDirIfPossible(messageId, it, displayName) }
            ?: fullPath
        // The preview follows the moved file only when it was the same path as the full file, so
        // it never points at a moved-away cache copy.
        val resolvedPreviewPath = if (previewPath == fullPath) resolvedFullPath else previewPath
        val current = _uiState.value
        _uiState.value = current.copy(
            inlineImagePreviewPaths = if (resolvedPreviewPath != null) current.inlineImagePreviewPaths + (messageId to resolvedPreviewPath) else current.inlineImagePreviewPaths,
            cachedMediaPaths = if (resolvedFullPath != null) current.cachedMediaPaths + (messageId to resolvedFullPath) else current.cachedMediaPaths
        )

        // Документ ожидал открытия: передаём путь и MIME-тип для открытия
        if (resolvedFullPath != null && messageId == _uiState.value.pendingDocumentOpenId) {
            // When no MIME type is given, the previously stored one is kept.
            _uiState.value = _uiState.value.copy(
                pendingDocumentOpenId = null,
                attachmentToOpenPath = resolvedFullPath,
                attachmentToOpenMimeType = mimeType ?: _uiState.value.attachmentToOpenMimeType
            )
        }

        if (resolvedFullPath == null) return
        val file = File(resolvedFullPath)
        // Only an existing, non-empty file is archived, off the main thread.
        if (!file.exists() || file.length() == 0L) return

        val archiver = mediaArchiver ?: return
        viewModelScope.launch(Dispatchers.IO) {
            archiveLocalMedia(messageId, mediaKind, archiver, file, displayName = displayName, mimeType = mimeType)
        }
    }

    /**
     * Переносит [sourcePath] в [Context.getFilesDir]/chat_media.
     * Возвращает новый путь или null, если что-то пошло не так (тогда вызывающий код
     * остаётся на исходном пути).
     *
     * Именование: <messageId>_<safeBasename>.<ext>.
     */
    private fun promoteToFilesDirIfPossible(messageId: String, sourcePath: String, displayName: String?): String? {
        val context = appContext ?: return null
        return runCatching {
            val source = File(sourcePath)
            // Since runCatching is inline, this return exits the whole function with null, so a
            // missing or empty source skips the failure log.
            if (!source.isFile || source.length() == 0L) return null
            val dir = File(context.filesDir, "chat_media")
            dir.mkdirs()
            val safeName = (displayName ?: source.name)
            // "report.pdf" gives "pdf"; a name without a dot, or with an extension longer than 6
            // characters, falls back to "bin".
            val extension = safeName.substringAfterLast('.', "")
                .ifBlank { "bin" }
                .takeIf { it.length <= 6 } ?: "bin"
            // With no dot the base becomes "attachment"; for example "My File (1).PDF" with
            // messageId "m1" gives "m1_my_file__1_.PDF", since the extension keeps its case.
            val baseHint = safeName.substringBeforeLast('.', "attachment")
                .lowercase(Locale.ROOT)
                .replace(Regex("[^a-z0-9_-]"), "_")
                .take(32)
                .ifBlank { "attachment" }
            val target = File(dir, "${messageId}_$baseHint.$extension")
            // A non-empty target from an earlier call is reused as is, and the source is left in
            // place.
            if (target.exists() && target.length() > 0L) {
                // Идемпотентность: если файл уже перемещён прошлым вызовом — отдаём его путь.
                return@runCatching target.absolutePath
            }
            // Сначала пробуем renameTo; если не вышло — копируем и удаляем исходник.
            if (source.renameTo(target)) {
                logBase("iNow", "event=sender_media_persisted_to_filesdir msg_id=$messageId path=${target.absolutePath} bytes=${target.length()}")
                return@runCatching target.absolutePath
            }
            source.inputStream().use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            // The source is deleted only once the copy is non-empty, and a failed delete is
            // ignored; an empty copy yields null.
            if (target.exists() && target.length() > 0L) {
                runCatching { source.delete() }
                logBase("iNow", "event=sender_media_persisted_to_filesdir msg_id=$messageId path=${target.absolutePath} bytes=${target.length()} via=copy")
                target.absolutePath
            } else null
        }.onFailure { error ->
            logBase("w", "event=sender_media_persist_failed msg_id=$messageId source=$sourcePath err=${error.message}")
        }.getOrNull()
    }

    open fun getVoicePlayerPositionMs(): StateFlow<Long> = voicePlayerPositionMs

    fun getRoundVideoPositionMs(): StateFlow<Long> = roundVideoPositionMs

    open fun startVoiceRecording() {
        val recorder = voiceRecorder ?: return
        logBase(
            "iNow",
            "event=chat_voice_record_start_request room_id=${_uiState.value.roomId} already_recording=${_uiState.value.isRecording}"
        )
        // The request is logged before these checks, so blocked attempts are logged too; an active
        // video note blocks voice recording.
        if (_uiState.value.isRecording) return
        if (_uiState.value.isRecordingVideoNote) {
            logBase("iNow", "event=chat_voice_record_blocked reason=video_note_active")
            return
        }
        val path = recorder.start()
        logBase(
            "iNow",
            "event=chat_voice_record_started path=${path ?: "null"} state=${recorder.state.value::class.simpleName}"
        )
    }

    open fun cancelVoiceRecording() {
        logBase(
            "iNow",
            "event=chat_voice_record_cancel was_recording=${_uiState.value.isRecording}"
        )
        // The cancel is logged even when there is no recorder.
        voiceRecorder?.cancel()
    }

    companion object {
    }
}
