/*
 * Theme modes with a dark-surface flag; WARM is the default, and unknown stored names parse to
 * null.
 */
package ru.selnenor.data

enum class ThemeMode(
    val isDarkSurface: Boolean
) {
    LIGHT(false),
    DARK(true),
    WARM(false);

    companion object {
        val DEFAULT = WARM

        fun fromStorage(raw: String?): ThemeMode? {
            return entries.firstOrNull { it.name == raw }
        }
    }
}
