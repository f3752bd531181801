/*
 * Draws a white play-arrow icon with 14dp padding on every side; the null contentDescription makes
 * screen readers skip it, so any spoken label must come from the element that contains it.
 */
package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatMediaViewerPlayArrow() {
    Icon(
        imageVector = Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.padding(14.dp),
        tint = Color.White,
    )
}
