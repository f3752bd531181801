/*
 * Immutable state for the wallpaper screen; every field has a default, so a bare constructor call
 * means no selection and no error.
 */
package ru.selnenor.ui.wallpaper

data class WallpaperUiState(
    val isPerChat: Boolean = false,
    val selectedPresetId: String? = null,
    val selectedColor: String? = null,
    val isPremium: Boolean = false,
    val hasImage: Boolean = false,
    val hasOverride: Boolean = false,
    val premiumRequired: Boolean = false,
    val errorMessageRes: Int? = null
)
