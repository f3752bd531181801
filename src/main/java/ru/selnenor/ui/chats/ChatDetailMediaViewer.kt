package ru.selnenor.ui.chats

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState

/**
 * The image preview and the full-screen media viewer of the conversation. The viewer keeps the
 * last page it showed for the current target and reports it through [onLatestViewedChange]; when
 * it closes on another message, it asks the chat screen to scroll there with the media highlight.
 */
@Composable
internal fun ChatDetailMediaViewer(
    viewModel: ChatDetailViewModel,
    context: Context,
    otherMemberName: String,
    onLatestViewedChange: (String?) -> Unit,
    onAnchorFromMediaViewerChange: (Boolean) -> Unit,
    onPendingAnchorChange: (String?) -> Unit,
    uiState: BaseChatDetailUiState,
) {
    val state = rememberUpdatedState(uiState)
    // Started afresh for every opening, so paging in an earlier opening does not count.
    val latestViewed = remember(uiState.mediaViewerTargetMessageId) { mutableStateOf<String?>(null) }
    val reportLatest by rememberUpdatedState(onLatestViewedChange)
    val reportAnchorFromViewer by rememberUpdatedState(onAnchorFromMediaViewerChange)
    val reportPendingAnchor by rememberUpdatedState(onPendingAnchorChange)
    val anchorFromViewer = remember { mutableStateOf(true) }
    val pendingAnchor = remember { mutableStateOf<String?>(null) }
    MediaViewerContent(
        viewModel = viewModel,
        context = context,
        otherMemberName = otherMemberName,
        latestViewedMediaMessageId = ForwardingMutableState({ latestViewed.value }) {
            latestViewed.value = it
            reportLatest(it)
        },
        pendingScrollShowsMediaChip = ForwardingMutableState({ anchorFromViewer.value }) {
            anchorFromViewer.value = it
            reportAnchorFromViewer(it)
        },
        pendingMediaScrollMessageId = ForwardingMutableState({ pendingAnchor.value }) {
            pendingAnchor.value = it
            reportPendingAnchor(it)
        },
        uiState = state,
    )
}
