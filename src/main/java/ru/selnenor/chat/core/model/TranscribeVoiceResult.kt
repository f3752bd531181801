/*
 * Outcome of a voice transcription: the text with its cached flag, a premium-required refusal, or
 * a wrapped failure.
 */
package ru.selnenor.chat.core.model

sealed class TranscribeVoiceResult {
    data class Success(val text: String, val cached: Boolean) : TranscribeVoiceResult()
    object PremiumRequired : TranscribeVoiceResult()
    data class Error(val throwable: Throwable) : TranscribeVoiceResult()
}
