/*
 * Computes an entry's image dimensions from its metadata uri and media type, returning null
 * instead of throwing when that computation fails.
 */
package ru.selnenor.chat.core.viewmodel

import android.content.Context

import ru.selnenor.chat.core.media.computeChatImageDimensions

internal fun BaseChatDetailViewModel.readDimensions(
    context: Context,
    entry: BaseChatDetailViewModel.ComposerEntry,
): Pair<Int, Int>? =
    runCatching {
        computeChatImageDimensions(context, entry.metadata.uri, entry.metadata.mediaType)
    }.getOrNull()
