package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri

import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.media.prepareChatMediaMetadata

// Подготавливаем метаданные медиа для аватара через shared helper.
internal suspend fun prepareRoomAvatarMetadata(ctx: Context, uri: Uri): ChatMediaMetadata =
    prepareChatMediaMetadata(ctx, uri)
