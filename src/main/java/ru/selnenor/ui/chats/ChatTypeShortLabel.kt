package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable

/** The type tag on a room row: the first three letters of [chatTypeLabel], in capitals. */
@Composable
internal fun chatTypeShortLabel(type: String): String = chatTypeLabel(type).take(3).uppercase()
