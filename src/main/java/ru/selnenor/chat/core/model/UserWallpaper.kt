package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Per-user wallpaper with three possible sources: [presetId], [color] or
 * [imageUrl]. All three empty means no personal wallpaper ([NONE]).
 */
data class UserWallpaper(
    @SerializedName("preset_id") val presetId: String = "",
    @SerializedName("color") val color: String = "",
    @SerializedName("image_url") val imageUrl: String = "",
) {
    companion object {
        /**
         * Single shared value with all sources empty; being a data class, any all-empty wallpaper
         * equals it.
         */
        val NONE = UserWallpaper()
    }
}
