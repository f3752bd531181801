/*
 * Sends a finished voice recording as a voice attachment and merges the sent message into the chat
 * state. Each call uses a fresh random upload id. On success the message is appended only if its
 * id is not yet in messageIds, and the recording file is passed to persistOwnVoiceRecording. On
 * failure the file is deleted, and the notice tells a privacy refusal apart from other failures.
 */
package ru.selnenor.chat.core.viewmodel

import java.util.UUID
import ru.selnenor.chat.core.media.VoiceRecorder
import ru.selnenor.chat.core.repository.VoiceMessagesNotAllowedException

/**
 * Загружает записанное голосовое на сервер и обновляет состояние чата.
 */
internal suspend fun BaseChatDetailViewModel.sendVoiceRecording(
    roomId: String,
    result: VoiceRecorder.VoiceRecordingResult,
    mime: String,
) {
    // Throws if chatRepository is null, unlike the avatar upload, which returns quietly.
    val repository = chatRepository!!
    val sendResult = repository.sendAttachment(
        roomId = roomId,
        caption = "",
        file = result.file,
        mimeType = mime,
        mediaType = "voice",
        uploadId = UUID.randomUUID().toString(),
        durationMs = result.durationMs,
        waveformSamples = result.waveform,
    )
    sendResult
        .onSuccess { message ->
            if (!messageIds.contains(message.id)) {
                messageIds.add(message.id)
                _uiState.value = _uiState.value.copy(messages = _uiState.value.messages + message)
            }
            logBase(
                "iNow",
                "event=chat_voice_sent message_id=${message.id} duration_ms=${result.durationMs}",
            )
            persistOwnVoiceRecording(message.id, result.file)
        }
        .onFailure { throwable ->
            val privacyBlocked = throwable is VoiceMessagesNotAllowedException
            _uiState.value = _uiState.value.copy(
                error = if (privacyBlocked) ChatDetailNotice.VoiceNotAllowed else ChatDetailNotice.VoiceSendFailed,
            )
            runCatching { result.file.delete() }
            logBase(
                "iNow",
                "event=chat_voice_send_failed type=${throwable::class.java.simpleName} privacy_blocked=$privacyBlocked message=${throwable.message}",
            )
        }
}
