package ru.selnenor.ui.linkcode

// -- UI-состояние --

/**
 * @param phase       текущая фаза экрана
 * @param pin         вводимый PIN-код
 * @param pinReady    первый PIN введён, ждём подтверждения
 * @param pinMismatch подтверждение не совпало с первым PIN
 * @param code        код привязки
 * @param secondsLeft оставшееся время таймера
 * @param isLoading   флаг загрузки
 * @param isExpired   флаг истечения таймера
 * @param errorRes    ресурс строки ошибки или null
 */
data class LinkCodeUiState(
    val phase: LinkCodePhase = LinkCodePhase.SKIP_OR_PIN,
    val pin: String = "",
    val pinReady: Boolean = false,
    val pinMismatch: Boolean = false,
    val code: String = "",
    val secondsLeft: Int = 0,
    val isLoading: Boolean = false,
    val isExpired: Boolean = false,
    val errorRes: Int? = null,
)
