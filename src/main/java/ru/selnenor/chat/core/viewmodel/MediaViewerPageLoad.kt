package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.model.Message

/**
 * Video never starts a download here; other kinds load only when no cached copy is found.
 */
internal fun BaseChatDetailViewModel.ensureMediaViewerPageTask(message: Message) {
    // Для video мы не качаем весь файл заранее.
    if (resolveRenderableMediaKind(message) == ChatMediaKind.Video) return
    if (ensureCachedMediaPath(message, source = "lazy_load") != null) return

    // Остальные типы догружаем лениво, если локальной копии ещё нет.
    ensureInlineMediaPreviewInternal(
        message = message,
        source = "viewer_lazy_load",
    )
}
