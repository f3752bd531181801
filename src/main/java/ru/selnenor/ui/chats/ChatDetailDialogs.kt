/*
 * Adapts plain value-and-callback props to the MutableState parameters that
 * ChatDetailScreenDialogsContent takes. Each flag is kept in rememberUpdatedState, then wrapped in
 * a ForwardingMutableState built from a lambda reading that value and the matching change
 * callback. The flags themselves stay with the caller.
 */
package ru.selnenor.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.ui.theme.AppColors

/**
 * The conversation's dialogs (auto-delete timer, clear history, delete chat, mute, delete
 * messages and the premium upsells), drawn in the chat screen's dialog slot. Each flag comes in as
 * its value and a setter and is handed to [ChatDetailScreenDialogsContent] as one MutableState.
 */
@Composable
internal fun ChatDetailDialogs(
    viewModel: ChatDetailViewModel,
    chatUiColors: ChatUiColors,
    muteState: ChatMuteState,
    unmuteFully: () -> Unit,
    selectionCount: Int,
    canDeleteSelectedForAll: Boolean,
    selectionContainsForeignMessages: Boolean,
    otherMemberName: String,
    onNavigateToPremium: () -> Unit,
    colors: AppColors,
    showAutoDeleteDialog: Boolean,
    onShowAutoDeleteDialogChange: (Boolean) -> Unit,
    uiState: BaseChatDetailUiState,
    showClearDialog: Boolean,
    onShowClearDialogChange: (Boolean) -> Unit,
    showDeleteDialog: Boolean,
    onShowDeleteDialogChange: (Boolean) -> Unit,
    showMuteDialog: Boolean,
    onShowMuteDialogChange: (Boolean) -> Unit,
    muteSheetStartAtDuration: Boolean,
    showDeleteMessagesDialog: Boolean,
    onShowDeleteMessagesDialogChange: (Boolean) -> Unit,
) {
    // uiState is passed on as the State object rather than its value, so the content gets whatever
    // state is current when it reads.
    val state = rememberUpdatedState(uiState)
    // Each flag is read through a lambda over its updated state, so the reader returns the latest
    // prop rather than a value captured when the lambda was made.
    val autoDelete by rememberUpdatedState(showAutoDeleteDialog)
    val clear by rememberUpdatedState(showClearDialog)
    val delete by rememberUpdatedState(showDeleteDialog)
    val mute by rememberUpdatedState(showMuteDialog)
    val startAtDuration by rememberUpdatedState(muteSheetStartAtDuration)
    val deleteMessages by rememberUpdatedState(showDeleteMessagesDialog)
    // Fresh wrappers are built on every composition, each pairing a reader with the caller's
    // change callback.
    ChatDetailScreenDialogsContent(
        viewModel = viewModel,
        chatUiColors = chatUiColors,
        muteState = muteState,
        unmuteFully = unmuteFully,
        selectionCount = selectionCount,
        canDeleteSelectedForAll = canDeleteSelectedForAll,
        selectionContainsForeignMessages = selectionContainsForeignMessages,
        otherMemberName = otherMemberName,
        onNavigateToPremium = onNavigateToPremium,
        colors = colors,
        showAutoDeleteDialog = ForwardingMutableState({ autoDelete }, onShowAutoDeleteDialogChange),
        uiState = state,
        showClearDialog = ForwardingMutableState({ clear }, onShowClearDialogChange),
        showDeleteDialog = ForwardingMutableState({ delete }, onShowDeleteDialogChange),
        showMuteDialog = ForwardingMutableState({ mute }, onShowMuteDialogChange),
        // The sheet only reads where to start, so writes to it are ignored.
        muteSheetStartAtDuration = ForwardingMutableState({ startAtDuration }, {}),
        showDeleteMessagesDialog = ForwardingMutableState({ deleteMessages }, onShowDeleteMessagesDialogChange),
    )
}
