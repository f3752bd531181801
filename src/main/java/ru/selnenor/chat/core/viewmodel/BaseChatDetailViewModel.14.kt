package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.media.MediaReceiptSender
import ru.selnenor.chat.core.media.VideoNoteRecorder
import ru.selnenor.chat.core.media.VoicePlayer
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.media.findCachedChatMedia
import ru.selnenor.chat.core.model.Message

/**
 * Every dependency is optional. Each method returns early or falls back when the one it needs is
 * null.
 */
abstract class BaseChatDetailViewModel(
    internal val appContext: Context? = null,
    private val voiceRecorder: VoiceRecorder? = null,
    internal val voicePlayer: VoicePlayer? = null,
    private val videoNoteRecorder: VideoNoteRecorder? = null,
    internal val mediaReceiptSender: MediaReceiptSender? = null,
) : ViewModel() {

    companion object {
        private const val TAG = "iNow"
        /**
         * A fixed player id that keeps the unsent draft apart from message ids in the shared
         * player.
         */
        private const val VOICE_DRAFT_PREVIEW_ID = "voice_draft_preview"
    }

    private val _uiState = MutableStateFlow(BaseChatDetailUiState())

    /** Ids of voice messages whose durable copy load has already been started. */
    internal val voiceDurableCopyLoads = mutableSetOf<String>()

    private var pendingVoiceDraft: VoiceRecorder.VoiceRecordingResult? = null

    open fun lockVoiceRecording() {
        logBase(TAG, "event=chat_voice_record_lock")
        voiceRecorder?.lock()
    }

    open fun finishVoiceRecording() {
        val recorder = voiceRecorder ?: return
        logBase(
            TAG,
            "event=chat_voice_record_finish_request was_recording=${_uiState.value.isRecording} duration_ms=${_uiState.value.recordingDurationMs}"
        )
        val result = recorder.stop()
        // A null result means the recording was too short or had no audio, and nothing is
        // uploaded.
        if (result == null) {
            logBase(TAG, "event=chat_voice_record_stop_null reason=too_short_or_no_audio")
            return
        }
        uploadVoiceRecording(result)
    }

    open fun stopVoiceRecordingToPreview() {
        val recorder = voiceRecorder ?: return
        val result = recorder.stop()
        if (result == null) {
            logBase(TAG, "event=chat_voice_preview_stop_null reason=too_short_or_no_audio")
            return
        }
        pendingVoiceDraft = result
        _uiState.value = _uiState.value.copy(
            pendingVoiceDurationMs = result.durationMs,
            pendingVoiceFilePath = result.file.absolutePath,
        )
        logBase(TAG, "event=chat_voice_preview_ready duration_ms=${result.durationMs} size_bytes=${result.file.length()}")
    }

    open fun playPauseVoiceDraft() {
        val player = voicePlayer ?: return
        val draft = pendingVoiceDraft ?: return
        if (player.isActive(VOICE_DRAFT_PREVIEW_ID)) {
            player.pauseOrResume()
        } else {
            logBase(TAG, "event=chat_voice_preview_play duration_ms=${draft.durationMs}")
            player.play(VOICE_DRAFT_PREVIEW_ID, draft.file.absolutePath)
        }
    }

    open fun discardVoiceDraft() {
        logBase(TAG, "event=chat_voice_preview_discard")
        // The player is released only while it is playing the draft, so playback of another
        // message is left running. runCatching keeps a failed release or delete from skipping the
        // state reset below.
        voicePlayer?.takeIf { it.isActive(VOICE_DRAFT_PREVIEW_ID) }?.let { runCatching { it.release() } }
        pendingVoiceDraft?.let { runCatching { it.file.delete() } }
        pendingVoiceDraft = null
        _uiState.value = _uiState.value.copy(pendingVoiceFilePath = null, pendingVoiceDurationMs = 0L)
    }

    open fun sendVoiceDraft() {
        val draft = pendingVoiceDraft ?: return
        voicePlayer?.takeIf { it.isActive(VOICE_DRAFT_PREVIEW_ID) }?.let { runCatching { it.release() } }
        // The draft is cleared before the upload starts, so a second send tap returns early
        // instead of uploading the same file twice. The file is kept because the upload still
        // reads it.
        pendingVoiceDraft = null
        _uiState.value = _uiState.value.copy(pendingVoiceFilePath = null, pendingVoiceDurationMs = 0L)
        logBase(TAG, "event=chat_voice_preview_send duration_ms=${draft.durationMs}")
        uploadVoiceRecording(draft)
    }

    private fun uploadVoiceRecording(result: VoiceRecorder.VoiceRecordingResult) {
        // The room id is read before launching, so the upload goes to the room that was open when
        // recording ended.
        val roomId = _uiState.value.roomId
        val mimeToUpload = result.mimeType
        logBase(TAG, "event=chat_voice_recorded room_id=$roomId duration_ms=${result.durationMs} size_bytes=${result.file.length()} mime=$mimeToUpload")
        viewModelScope.launch { sendVoiceRecording(roomId, result.file, mimeToUpload) }
    }

    open fun toggleVoicePlayback(message: Message) {
        val player = voicePlayer ?: return
        val hasUrl = !message.mediaUrl.isNullOrBlank()
        logBase(TAG, "event=chat_voice_play_tap message_id=${message.id} has_url=$hasUrl url_prefix=${message.mediaUrl?.take(60) ?: "null"}")
        if (player.isActive(message.id)) {
            logBase(TAG, "event=chat_voice_play_toggle message_id=${message.id} action=pauseOrResume")
            player.pauseOrResume()
            return
        }
        val localFile = findLocalVoiceCopy(message.id)
        if (localFile != null) {
            logBase(TAG, "event=chat_voice_play_start message_id=${message.id} source=local_file")
            // Only messages from other users are marked received. A receipt failure never blocks
            // playback.
            if (message.senderId != _uiState.value.currentUserId) {
                runCatching { mediaReceiptSender?.markReceived(message.id) }
            }
            player.play(message.id, Uri.fromFile(localFile).toString())
            return
        }
        if (message.mediaUrl.isNullOrBlank()) {
            logBase(TAG, "event=chat_voice_play_unavailable message_id=${message.id}")
            _uiState.value = _uiState.value.copy(notice = ChatDetailNotice.FileUnavailable)
            return
        }
        logBase(TAG, "event=chat_voice_play_download_first message_id=${message.id}")
        ensureVoiceDurableCopy(message, playWhenReady = true)
    }

    private fun findLocalVoiceCopy(messageId: String): File? {
        val context = appContext ?: return null
        // The in-memory path is tried first. A missing or zero-length file is never played, and
        // the shared cache lookup is tried next.
        _uiState.value.cachedMediaPaths[messageId]?.let { path ->
            File(path).takeIf { it.exists() && it.length() > 0L }?.let { return it }
        }
        return findCachedChatMedia(context, messageId)?.takeIf { it.length() > 0L }
    }

    internal fun persistOwnVoiceRecording(messageId: String, source: File) {
        val context = appContext ?: return
        viewModelScope.launch(Dispatchers.IO) {
            persistVoiceCopy(context, source, messageId)
        }
    }

    private fun ensureVoiceDurableCopy(message: Message, playWhenReady: Boolean = false) {
        // Without a context no durable copy can be made, so a play request streams straight from
        // the URL and any other request does nothing.
        val context = appContext ?: if (playWhenReady) {
            playVoiceStreamFallback(message)
            return
        } else {
            return
        }
        // add returns false when this id is already present, so repeated taps while a copy is
        // loading never start a second load for the same message.
        if (!voiceDurableCopyLoads.add(message.id)) return
        viewModelScope.launch {
            loadVoiceDurableCopy(message.id, playWhenReady, message, context)
        }
    }

    internal fun playVoiceStreamFallback(message: Message) {
        val player = voicePlayer ?: return
        val url = message.mediaUrl?.takeIf { it.isNotBlank() } ?: return
        val fullUrl = absolutizeMediaUrl(url)
        // Only the text between the first "//" and the next "/" is logged, which is the host.
        logBase(TAG, "event=chat_voice_play_start message_id=${message.id} url_host=${fullUrl.substringAfter("//").substringBefore("/")} source=stream_fallback")
        player.play(message.id, fullUrl)
    }

    open fun cycleVoicePlaybackSpeed() {
        voicePlayer?.cycleSpeed()
    }

    fun toggleVideoNoteMode() {
        val state = _uiState.value
        val newMode = !state.isVideoNoteMode
        logBase(TAG, "event=video_note_toggle_mode new_mode=$newMode")
        _uiState.value = _uiState.value.copy(isVideoNoteMode = newMode)
    }

    fun startVideoNote() {
        if (videoNoteRecorder == null || _uiState.value.isRecordingVideoNote) return
        // A video note never starts while a voice recording is active.
        if (_uiState.value.isRecording) {
            logBase(TAG, "event=video_note_blocked reason=voice_active")
            return
        }
        logBase(TAG, "event=video_note_start_request room_id=${_uiState.value.roomId.take(8)}")
        _uiState.value = _uiState.value.copy(isRecordingVideoNote = true, videoNoteDurationMs = 0L)
    }

}
