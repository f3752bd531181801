package ru.selnenor.permissions

/**
 * Разрешения и системные настройки, которые проверяет приложение.
 *
 * @param critical входит ли отсутствие слота в [AppPermissions.missingCritical].
 */
enum class AppPermission(val critical: Boolean) {

    /**
     * Entry order sets the order of the lists from missingCritical and missingEntryRequired,
     * because both filter entries in order. Every critical entry is also required at entry.
     */
    NOTIFICATIONS(critical = true),

    /** Полноэкранные уведомления (проверяются с Android 14). */
    FULL_SCREEN_INTENT(critical = true),

    /** Xiaomi: показ на экране блокировки (AppOps 10020). */
    MIUI_LOCK_SCREEN(critical = true),

    /** Xiaomi: всплывающие окна в фоновом режиме (AppOps 10021). */
    MIUI_BACKGROUND_POPUP(critical = false),

    /** Автозапуск: Xiaomi (AppOps 10008) и семейство ColorOS. */
    AUTOSTART(critical = false),

    /** Запись голоса. */
    MICROPHONE(critical = false),

    /** Камера. */
    CAMERA(critical = false),

    /** Контакты. */
    CONTACTS(critical = false),

    /** Медиа/хранилище. */
    MEDIA(critical = false),

    /** Геолокация — точная или приблизительная. */
    LOCATION(critical = false),

    /** Bluetooth (отдельное разрешение с API 31). */
    BLUETOOTH(critical = false)
}
