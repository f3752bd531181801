package ru.selnenor.ui.util

import android.graphics.Bitmap

/**
 * Crops the centre square of [source] and scales it to [sizePx] × [sizePx]. The source bitmap is
 * left as it is.
 */
fun avatarSquareCrop(source: Bitmap, sizePx: Int): Bitmap {
    val size = sizePx.coerceAtLeast(1)
    val side = minOf(source.width, source.height).coerceAtLeast(1)
    val left = ((source.width - side) / 2).coerceAtLeast(0)
    val top = ((source.height - side) / 2).coerceAtLeast(0)
    val square = Bitmap.createBitmap(source, left, top, minOf(side, source.width), minOf(side, source.height))
    return if (square.width == size && square.height == size) square else Bitmap.createScaledBitmap(square, size, size, true)
}
