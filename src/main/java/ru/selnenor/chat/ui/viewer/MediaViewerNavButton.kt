package ru.selnenor.chat.ui.viewer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Previous / next arrow at the side of the media viewer: a white glyph on a dark circle, kept
 * 10 dp from the screen edge. The caller places it and only shows it when there is a page to go
 * to.
 */
@Composable
internal fun MediaViewerNavButton(
    modifier: Modifier,
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(horizontal = 10.dp)
            .background(Color.Black.copy(alpha = 0.38f), CircleShape),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = Color.White,
            modifier = Modifier.size(38.dp),
        )
    }
}
