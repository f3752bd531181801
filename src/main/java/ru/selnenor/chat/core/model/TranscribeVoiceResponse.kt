/*
 * Raw transcription reply holding status, text and language, plus a cached flag that defaults to
 * false.
 */
package ru.selnenor.chat.core.model

data class TranscribeVoiceResponse(
    val status: String,
    val text: String,
    val lang: String,
    val cached: Boolean = false,
)
