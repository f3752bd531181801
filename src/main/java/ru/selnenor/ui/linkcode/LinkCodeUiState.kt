package ru.selnenor.ui.linkcode

// -- UI-состояние --

/**
 * @param phase       текущая фаза экрана
 * @param pin         вводимый PIN-код
 * @param isConfirmingPin флаг подтверждения PIN
 * @param pinError    флаг ошибки ввода PIN
 * @param code        код привязки
 * @param remainingSeconds оставшееся время таймера
 * @param isLoading   флаг загрузки
 * @param isExpired   флаг истечения таймера
 * @param errorRes    ресурс строки ошибки или null
 */
data class LinkCodeUiState(
    val phase: LinkCodePhase = LinkCodePhase.SKIP_OR_PIN,
    val pin: String = "",
    val isConfirmingPin: Boolean = false,
    val pinError: Boolean = false,
    val code: String = "",
    val remainingSeconds: Int = 0,
    val isLoading: Boolean = false,
    val isExpired: Boolean = false,
    val errorRes: Int? = null,
)
