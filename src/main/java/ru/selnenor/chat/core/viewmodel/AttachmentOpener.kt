/*
 * Handles opening a message attachment: logs the start, and for a renderable media kind points the
 * viewer at the message, logs gallery size, then checks the media cache. With a null mediaKind
 * only the start is logged.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.media.ChatMediaKind
import ru.selnenor.chat.core.model.Message

internal class AttachmentOpener(
    private val viewModel: BaseChatDetailViewModel,
    private val message: Message,
    private val mediaKind: ChatMediaKind?,
) {
    fun invokeSuspend() {
        val roomId = viewModel._uiState.value.roomId
        viewModel.logBase(
            "iNow",
            "event=chat_attachment_open_start room_id=$roomId message_id=${message.id}",
        )
        if (mediaKind != null) {
            // Counts every message in state with a renderable media kind, e.g. 3 images and 1
            // video among 10 messages gives 4.
            val galleryItems = viewModel._uiState.value.messages.count { candidate ->
                viewModel.resolveRenderableMediaKind(candidate) != null
            }
            // Open-first UX: изображение/видео показываем сразу, а кеш проверяем в фоне.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                videoPreviewPath = null,
                mediaViewerTargetMessageId = message.id,
            )
            viewModel.logBase(
                "iNow",
                "event=chat_media_viewer_open room_id=$roomId message_id=${message.id} " +
                    "media_type=${mediaKind.name.lowercase()} gallery_size=$galleryItems",
            )
            // Non-video media without a cached path get an inline preview requested; videos skip
            // this.
            if (viewModel.ensureCachedMediaPath(message, "viewer_open") == null &&
                mediaKind != ChatMediaKind.Video
            ) {
                viewModel.ensureInlineMediaPreviewInternal(message, "viewer_open")
            }
        }
    }
}
