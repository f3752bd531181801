package ru.selnenor.appicon

/**
 * Immutable UI-состояние пикера App Icon.
 *
 * @property isPremium   Premium-статус пользователя.
 * @property currentIconId      ID в настоящее время применяемой alias-иконки лаунчера.
 * @property selectedIconId уже выбранный ID (может отличаться до подтверждения).
 *   [AppIconViewModel.applySelection] применяет этот вариант.
 * @property premiumRequired one-shot флаг: true, когда free-пользователь
 *   выбрал Premium-иконку.
 */
internal data class AppIconUiState(
    val isPremium: Boolean = false,
    val currentIconId: String = AppIconOptions.DEFAULT.id,
    val selectedIconId: String = AppIconOptions.DEFAULT.id,
    val premiumRequired: Boolean = false,
) {
    /** true, когда выбранная иконка отличается от примененной. */
    val hasPendingChange: Boolean get() = selectedIconId != currentIconId
}
