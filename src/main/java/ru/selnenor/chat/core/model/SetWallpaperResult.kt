/*
 * Outcome of setting a wallpaper: the stored wallpaper, a premium-required refusal, or a wrapped
 * failure.
 */
package ru.selnenor.chat.core.model

sealed class SetWallpaperResult {
    data class Success(val wallpaper: UserWallpaper) : SetWallpaperResult()
    object PremiumRequired : SetWallpaperResult()
    data class Error(val throwable: Throwable) : SetWallpaperResult()
}
