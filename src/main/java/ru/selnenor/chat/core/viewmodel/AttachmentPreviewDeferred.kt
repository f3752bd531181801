/*
 * Hands preview generation for the picked URI to the media helper, passing the metadata's media
 * type and display name; the result may be null.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context
import android.net.Uri
import java.io.File
import ru.selnenor.chat.core.media.ChatMediaMetadata
import ru.selnenor.chat.core.media.generateChatMediaPreviewFromUri

internal suspend fun buildPreview(
    ctx: Context,
    uri: Uri,
    metadata: ChatMediaMetadata,
): File? = generateChatMediaPreviewFromUri(ctx, uri, metadata.mediaType, metadata.displayName)
