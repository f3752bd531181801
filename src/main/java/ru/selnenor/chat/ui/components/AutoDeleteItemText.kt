package ru.selnenor.chat.ui.components

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Label of the auto-delete item. While a TTL is set it names the current period, for example
 * "Автоудаление сообщений: 7 дней"; otherwise only the action. The text is read from [context], the
 * menu's localized one.
 */
@Composable
internal fun AutoDeleteItemText(
    autoDeleteActive: Boolean,
    context: Context,
    autoDeleteTtlSeconds: Int?,
    colors: ChatUiColors,
) {
    val title = context.getString(R.string.chat_autodelete_menu)
    Text(
        text = if (autoDeleteActive) "$title: ${autoDeleteLabel(context, autoDeleteTtlSeconds)}" else title,
        color = colors.textPrimary,
    )
}
