/*
 * Builds a chat shortcut bitmap. It loads the avatar through Coil and square-crops it, or draws a
 * gradient letter tile from the label and colors when there is no avatar or loading fails. Both
 * helpers get the same size, 288.
 */
package ru.selnenor.ui.chats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

import coil.Coil
import coil.request.ImageRequest

import ru.selnenor.chat.ui.util.resolveMediaUrl
import ru.selnenor.ui.util.avatarGradientLetter
import ru.selnenor.ui.util.avatarSquareCrop

internal suspend fun loadChatShortcutBitmap(
    avatarUrl: String?,
    label: String,
    primaryColor: Int,
    accentColor: Int,
    context: Context,
    baseUrl: String,
): Bitmap {
    val source =
        if (!avatarUrl.isNullOrBlank()) {
            // Any exception from URL resolution or the request becomes null, so a failed load
            // falls back to the letter tile instead of throwing.
            runCatching {
                val request =
                    ImageRequest.Builder(context)
                        .data(resolveMediaUrl(avatarUrl, baseUrl))
                        .allowHardware(false)
                        .build()
                Coil.imageLoader(context).execute(request)
                    .drawable
                    ?.let { drawable -> (drawable as? BitmapDrawable)?.bitmap }
            }.getOrNull()
        } else {
            null
        }

    return if (source != null) {
        avatarSquareCrop(source, 288)
    } else {
        avatarGradientLetter(label, primaryColor, accentColor, 288)
    }
}
