/*
 * GIF with preview and full URLs; w and h default to zero.
 */
package ru.selnenor.chat.core.model

data class GifItem(
    val id: String = "",
    val previewUrl: String = "",
    val fullUrl: String = "",
    val w: Int = 0,
    val h: Int = 0,
)
