package ru.selnenor.chat.core.model

/** Результат перевода на уровне API. */
sealed class TranslateMessageResult {
    /**
     * Carries the fields of TranslateMessageResponse except status, so callers never handle a raw
     * status string.
     */
    data class Success(
        val text: String,
        val targetLang: String,
        val sourceLang: String,
        val cached: Boolean
    ) : TranslateMessageResult()

    /** У пользователя нет активной подписки. */
    object PremiumRequired : TranslateMessageResult()

    data class Error(val throwable: Throwable) : TranslateMessageResult()
}
