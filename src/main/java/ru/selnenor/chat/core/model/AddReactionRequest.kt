package ru.selnenor.chat.core.model

/** Запрос на добавление реакции. */
data class AddReactionRequest(
    val emoji: String
)
