package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.selnenor.R

/** The localized name of a room type ("private", "group", "bot", "saved"); others show as given. */
@Composable
internal fun chatTypeLabel(type: String): String = when (type) {
    "private" -> stringResource(R.string.folder_type_private)
    "group" -> stringResource(R.string.folder_type_group)
    "bot" -> stringResource(R.string.folder_type_bot)
    "saved" -> stringResource(R.string.chats_menu_saved)
    else -> type
}
