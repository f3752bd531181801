/*
 * Draws the camera tile for a lazy attachment grid: a square, rounded box filled with the theme's
 * surface variant, holding a primary-tinted camera icon, with the whole tile clickable. The colors
 * and the click callback are fixed at construction, and Content can only be called inside a grid
 * item scope, where it emits one cell.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Square camera tile of the attachment grid; tapping it invokes [onPickCamera].
 */
internal class AttachmentCameraItem(
    private val colors: ChatUiColors,
    private val onPickCamera: () -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        val tileShape = RoundedCornerShape(10.dp)
        // Modifier order matters here: padding before clip leaves a 3dp gap outside the rounded
        // shape, and clip before background and clickable keeps both the fill and the press ripple
        // inside the 10dp corners.
        Box(
            modifier =
                Modifier
                    .aspectRatio(1f)
                    .padding(3.dp)
                    .clip(tileShape)
                    .background(colors.surfaceVariant)
                    .clickable(onClick = onPickCamera),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.PhotoCamera,
                contentDescription = stringResource(R.string.chat_attach_camera),
                modifier = Modifier.size(30.dp),
                tint = colors.primary,
            )
        }
    }
}
