package ru.selnenor.data.repository

/**
 * Тонкая обёртка над HTTP-ошибкой API контактной модели.
 */
class ContactActionException(
    val code: ContactErrorCode,
    val httpCode: Int,
    val body: String? = null
) : Exception("contact_error code=$code http=$httpCode")
