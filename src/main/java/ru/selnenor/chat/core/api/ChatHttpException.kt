package ru.selnenor.chat.core.api

/** Ошибка HTTP от API (не сеть): несёт код статуса для вызывающего кода.
 *  Транзиентные — 5xx/408/429. */
class ChatHttpException(
    val code: Int,
    message: String,
) : Exception(message) {
    /**
     * 408 is request timeout and 429 too many requests. 404 is not transient.
     */
    val isTransient: Boolean get() = code >= 500 || code == 408 || code == 429
}
