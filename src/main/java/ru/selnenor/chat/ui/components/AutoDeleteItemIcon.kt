package ru.selnenor.chat.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TimerOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Leading icon of the auto-delete item: a running timer while a TTL is set, a crossed-out one
 * otherwise.
 */
@Composable
internal fun AutoDeleteItemIcon(autoDeleteActive: Boolean, colors: ChatUiColors) {
    Icon(
        imageVector = if (autoDeleteActive) Icons.Default.Timer else Icons.Default.TimerOff,
        contentDescription = null,
        tint = if (autoDeleteActive) colors.primary else colors.textPrimary,
    )
}
