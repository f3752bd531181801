package ru.selnenor.chat.core.viewmodel

/**
 * The translation model answered with no text. Carried as the cause of a failed translation,
 * which the chat screen then ignores instead of showing an error.
 */
class EmptyGeminiResponseException(
    message: String = "empty model response",
) : Exception(message)
