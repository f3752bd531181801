package ru.selnenor.data.repository

/**
 * Нормализованные коды ошибок контактной модели.
 */
enum class ContactErrorCode {
    /**
     * Callers branch on these codes. ContactActionException keeps the raw HTTP status beside them.
     */
    FORBIDDEN,

    NOT_FOUND,

    ALREADY_PENDING,

    ALREADY_CONTACT,

    INVALID_STATE,

    INVALID_REQUEST,

    UNAUTHORIZED,

    SERVER
}
