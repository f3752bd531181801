package ru.selnenor.chat.core.viewmodel

/**
 * Запрос на открытие документа.
 */
data class DocumentOpenRequest(
    val path: String,
    val mimeType: String?,
)
