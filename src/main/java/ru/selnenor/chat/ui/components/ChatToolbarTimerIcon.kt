package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Toolbar glyph shown while messages auto-delete. It is tinted with the primary colour, and its
 * description names the current period, e.g. "Автоудаление: 1 день", so screen readers announce
 * the timer value.
 */
@Composable
internal fun ChatToolbarTimerIcon(
    context: Context,
    autoDeleteTtlSeconds: Int?,
    colors: ChatUiColors,
) {
    Icon(
        imageVector = Icons.Default.Timer,
        contentDescription = context.getString(R.string.chat_autodelete_indicator) + ": " +
            autoDeleteLabel(context, autoDeleteTtlSeconds),
        modifier = Modifier.size(22.dp),
        tint = colors.primary,
    )
}
