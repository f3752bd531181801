/*
 * Two load states; a finished load may still hold no bitmap.
 */
package ru.selnenor.chat.ui.util

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface MediaLoadState {
    data object Loading : MediaLoadState
    data class Done(val bitmap: ImageBitmap?) : MediaLoadState
}
