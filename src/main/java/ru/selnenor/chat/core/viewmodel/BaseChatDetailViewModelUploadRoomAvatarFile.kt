package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri

import java.io.File

import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.media.cacheChatMediaFile

// Кэшируем выбранный файл аватара комнаты; результат — файл для последующей загрузки.
internal suspend fun cacheRoomAvatarFile(ctx: Context, uri: Uri, metadata: ChatMediaMetadata): File =
    cacheChatMediaFile(ctx, uri, metadata.displayName, metadata.mimeType)
