/*
 * Renders the chat media dialogs from the current ui state. An image preview appears while a
 * preview path is set, and a paged media viewer appears while a target message id is set. The
 * viewer items are rebuilt from the message list on each composition. Each settled page is written
 * into latestViewedMediaMessageId, and the dismiss handler reads it to decide whether the list
 * should scroll.
 */
package ru.selnenor.ui.chats

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.util.ChatImageViewerDialog
import ru.selnenor.chat.ui.util.toMediaViewerItem
import ru.selnenor.chat.ui.viewer.ChatMediaViewerDialog
import ru.selnenor.chat.ui.viewer.isChatMediaViewerNavigationButtonsEnabled
import ru.selnenor.data.media.ParentChatMediaViewerHost

/**
 * Shows the image preview dialog and the media viewer dialog of the chat detail screen.
 * Closing the media viewer on another item than the one it was opened on asks the list
 * to scroll to that item and show the media chip.
 */
@Composable
internal fun MediaViewerContent(
    viewModel: ChatDetailViewModel,
    context: Context,
    otherMemberName: String,
    latestViewedMediaMessageId: MutableState<String?>,
    pendingScrollShowsMediaChip: MutableState<Boolean>,
    pendingMediaScrollMessageId: MutableState<String?>,
    uiState: State<BaseChatDetailUiState>,
) {
    // A null preview path leaves this dialog out, and dismissal is passed to the view model.
    uiState.value.imagePreviewPath?.let { previewPath ->
        ChatImageViewerDialog(
            imagePath = previewPath,
            onDismiss = remember(viewModel) { { viewModel.dismissImagePreview() } },
        )
    }

    val mediaViewerTargetMessageId = uiState.value.mediaViewerTargetMessageId
    if (mediaViewerTargetMessageId != null) {
        val showMediaViewerNavButtons = isChatMediaViewerNavigationButtonsEnabled(context)
        // Messages for which toMediaViewerItem returns null are dropped, so the viewer pages only
        // over convertible messages. The preview path, cached file and download progress for each
        // message are looked up by message id.
        val mediaViewerItems =
            uiState.value.messages.mapNotNull { message ->
                message.toMediaViewerItem(
                    previewPath = uiState.value.inlineImagePreviewPaths[message.id],
                    mediaPath = uiState.value.cachedMediaPaths[message.id],
                    downloadProgress = uiState.value.mediaDownloadProgress[message.id],
                )
            }

        // With no usable items the viewer is not shown, even though a target id is set.
        if (mediaViewerItems.isNotEmpty()) {
            ChatMediaViewerDialog(
                items = mediaViewerItems,
                initialMessageId = mediaViewerTargetMessageId,
                viewerTitle = otherMemberName,
                showNavigationButtons = showMediaViewerNavButtons,
                onDismiss = remember(viewModel, mediaViewerTargetMessageId, latestViewedMediaMessageId, pendingScrollShowsMediaChip, pendingMediaScrollMessageId) {
                    {
                        val targetId = mediaViewerTargetMessageId
                        // For example, the viewer opens on message a and the user swipes to b, so
                        // dismissTargetId is b. Since b differs from a, a scroll to b with the
                        // media chip is requested. If no page has settled, the target itself is
                        // used and no scroll is requested.
                        val dismissTargetId = latestViewedMediaMessageId.value ?: targetId
                        if (dismissTargetId != null && dismissTargetId != targetId) {
                            pendingScrollShowsMediaChip.value = true
                            pendingMediaScrollMessageId.value = dismissTargetId
                        }
                        viewModel.dismissMediaViewer(dismissTargetId)
                    }
                },
                onItemSettled = remember(latestViewedMediaMessageId, uiState, viewModel) {
                    { item ->
                        latestViewedMediaMessageId.value = item.messageId
                        // The matching message is also passed to ensureMediaViewerPage. An id no
                        // longer in the message list is only recorded.
                        uiState.value.messages.firstOrNull { it.id == item.messageId }?.let(viewModel::ensureMediaViewerPage)
                    }
                },
                onVideoEvent = remember(viewModel) {
                    { item, event ->
                        viewModel.logMediaViewerEvent(item.messageId, event)
                    }
                },
                host = remember(context) { ParentChatMediaViewerHost(context) },
            )
        }
    }
}
