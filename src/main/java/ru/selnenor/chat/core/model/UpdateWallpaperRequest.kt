package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Request body for updating the user's wallpaper, either by preset or by color.
 */
data class UpdateWallpaperRequest(
    @SerializedName("preset_id") val presetId: String? = null,
    @SerializedName("color") val color: String? = null,
)
