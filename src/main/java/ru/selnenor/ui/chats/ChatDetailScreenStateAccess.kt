/*
 * Functions that read and write the chat detail screen's Compose state holders and handle its
 * events: camera capture, scrolls to messages outside the loaded window, sending, album deletion,
 * forwarding, mentions and group calls. Each handler reads the current BaseChatDetailUiState
 * through chatDetailState and hands work to ChatDetailViewModel or to a callback from the caller.
 * launchCameraCapture must store the target Uri in pendingCameraUri before launching, so that
 * onCameraCaptureResult can read it back and clear it. observeChatLifecycle ties resume and pause
 * to the push room id, screen visibility and round video playback.
 */
package ru.selnenor.ui.chats

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.Message
import ru.selnenor.chat.core.util.applyMentionToText
import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState
import ru.selnenor.chat.ui.R
import ru.selnenor.data.push.ParentPushContract
import ru.selnenor.data.push.ParentPushPayloadHandler
import ru.selnenor.ui.chats.picker.MediaPickerKind

// State readers and writers, and the event handlers for the chat detail screen.
fun readAttachMenuOpen(state: MutableState<Boolean>): Boolean = state.value

fun writeAttachMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readEmojiPickerOpen(state: MutableState<Boolean>): Boolean = state.value

fun writeEmojiPickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readMediaPickerOpen(state: MutableState<Boolean>): Boolean = state.value

fun writeMediaPickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readMediaPickerKind(state: MutableState<MediaPickerKind>): MediaPickerKind = state.value

private fun readForwardSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeForwardSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readDeleteDialogOpen(state: MutableState<Boolean>): Boolean = state.value

fun writeDeleteDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readLocationSheetOpen(state: MutableState<Boolean>): Boolean = state.value

fun writeLocationSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCameraPermissionAsked(state: MutableState<Boolean>): Boolean = state.value

fun writeCameraPermissionAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readGroupCallSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeGroupCallSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readMessageDraft(state: MutableState<String>): String = state.value

private fun readPendingScrollMessageId(state: MutableState<String?>): String? = state.value

private fun readReplyTargetId(state: MutableState<String?>): String? = state.value

private fun readSelectionMode(state: MutableState<Boolean>): Boolean = state.value

fun writeSelectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingLinkText(state: MutableState<String>): String = state.value

private fun readPendingCameraUri(state: MutableState<Uri?>): Uri? = state.value

private fun readMenuVisible(state: MutableState<Boolean>): Boolean = state.value

fun writeMenuVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The chat state of this composition, read once per handler call. */
private fun chatDetailState(state: State<BaseChatDetailUiState>): BaseChatDetailUiState = state.value

private fun setPendingCameraUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun setPendingScrollMessageId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun onCameraCaptureResult(
    controller: SoftwareKeyboardController?,
    model: ChatDetailViewModel,
    pendingCameraUri: MutableState<Uri?>,
    success: Boolean
) {
    // The launcher's result carries only a success flag, so the captured file's Uri has to come
    // from the value launchCameraCapture stored.
    val uri = readPendingCameraUri(pendingCameraUri)
    if (success && uri != null) {
        controller?.hide()
        model.addToAttachmentComposer(listOf(uri))
    }
    // Cleared on success and on failure alike, so a later result can never attach a stale file.
    setPendingCameraUri(pendingCameraUri, null)
}

private fun launchCameraCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<Uri?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    runCatching {
        // mkdirs is harmless when the directory already exists; each capture gets its own file,
        // camera_<millis>.jpg, so earlier captures are not overwritten.
        val dir = File(context.cacheDir, "chat_uploads").apply { mkdirs() }
        val file = File(dir, "camera_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider". If no FileProvider with that
        // authority covers this path, getUriForFile throws, and the failure is turned into the
        // snackbar below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // Stored before launch because the result callback depends on it. If launch throws after
        // this point, the Uri stays set until the next result clears it.
        setPendingCameraUri(pendingCameraUri, uri)
        launcher.launch(uri)
    }.onFailure {
        // showSnackbar suspends, so it runs in a coroutine on the given scope.
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.chat_camera_launch_failed))
        }
    }
}

private fun onCameraPermissionResult(
    onGranted: () -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    granted: Boolean
) {
    if (granted) {
        // The caller decides what a grant leads to; a denial only shows a message.
        onGranted()
    } else {
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.chat_camera_permission_denied))
        }
    }
}

private fun onScrollToMessageOutOfWindow(
    model: ChatDetailViewModel,
    scope: CoroutineScope,
    pendingScrollMessageId: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    messageId: String
) {
    model.log.i("ChatDetail", "event=scroll_to_message_out_of_window message_id=$messageId")
    // Clearing the pending id stops the screen from trying the same unreachable scroll again.
    setPendingScrollMessageId(pendingScrollMessageId, null)
    scope.launch {
        snackbarHostState.showSnackbar(context.getString(R.string.chat_scroll_target_missing))
    }
}

internal fun DisposableEffectScope.observeChatLifecycle(
    owner: LifecycleOwner,
    model: ChatDetailViewModel,
    context: Context,
    state: State<BaseChatDetailUiState>
): DisposableEffectResult {
    // The first resume comes with opening the screen; only later resumes refresh the call banner.
    var firstResume = true
    // The observer closes over firstResume, so that flag lives as long as this effect does.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // The room id is read fresh on each event rather than captured once, so a changed
                // state is picked up.
                ParentPushContract.activeRoomId = chatDetailState(state).roomId
                model.onScreenVisibilityChanged(true)
                // Any shown notification for this room is removed once the chat is visible, with
                // "chat_opened" as the reason.
                ParentPushPayloadHandler.cancelChatNotification(
                    context,
                    chatDetailState(state).roomId,
                    "chat_opened"
                )
                model.resumeRoundVideo()
                // The first ON_RESUME comes with opening the screen and is skipped. Any later
                // resume, such as a return from background, refreshes the group call banner.
                if (firstResume) {
                    firstResume = false
                } else {
                    model.refreshActiveGroupCallBanner("resume")
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
                // Clearing the active room on pause means pushes for this room are no longer
                // treated as belonging to an open chat.
                ParentPushContract.activeRoomId = null
                model.onScreenVisibilityChanged(false)
                model.pauseRoundVideoForBackground()
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a disposed composition from reacting to lifecycle
    // events.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

internal fun openSendOptionsIfReady(
    model: ChatDetailViewModel,
    state: State<BaseChatDetailUiState>
) {
    // The sheet opens only when there is something to send. For example, text "  " with no
    // attachment draft leaves it closed.
    if (chatDetailState(state).messageText.isNotBlank() ||
        chatDetailState(state).attachmentDraft != null
    ) {
        model.openSendOptionsSheet()
    }
}

private fun onSendClick(
    model: ChatDetailViewModel,
    controller: SoftwareKeyboardController?,
    state: State<BaseChatDetailUiState>
) {
    when {
        // The attachment branch takes priority. The draft text is read before it is cleared and is
        // passed as the attachment's text.
        chatDetailState(state).attachmentDraft != null -> {
            val messageText = chatDetailState(state).messageText
            model.setMessageText("")
            controller?.hide()
            model.sendPreparedAttachment(messageText)
        }
        // Sends only when there is no attachment draft and the text is not blank; otherwise the
        // tap does nothing.
        chatDetailState(state).messageText.isNotBlank() -> model.sendMessage()
    }
}

private fun onDeleteAlbumRequested(
    model: ChatDetailViewModel,
    state: State<BaseChatDetailUiState>,
    deleteDialogOpen: MutableState<Boolean>,
    msg: Message
) {
    val groupId = msg.mediaGroupId
    // A message outside an album has no group id, so nothing is selected and no dialog opens.
    if (groupId.isNullOrBlank()) return
    // Only messages currently in state are matched, so parts of an album that are not loaded are
    // left out of the selection.
    val albumMessageIds = chatDetailState(state).messages
        .filter { it.mediaGroupId == groupId }
        .map { it.id }
        .toSet()

    model.log.i(
        "ChatGroup",
        "event=album_delete_requested group_id=$groupId count=${albumMessageIds.size}"
    )
    // The album's messages are selected before the dialog opens, so the dialog works on the
    // current selection.
    model.selectMessages(albumMessageIds)
    writeDeleteDialogOpen(deleteDialogOpen, true)
}

private fun onForwardSingleRequested(
    model: ChatDetailViewModel,
    function: (String, List<String>) -> Unit,
    state: State<BaseChatDetailUiState>,
    msg: Message
) {
    model.log.i("ChatDetail", "event=forward_single_request message_id=${msg.id}")
    // The callback gets the room id and a one-element list, the same shape as the multi-select
    // forward.
    function(chatDetailState(state).roomId, listOf(msg.id))
}

private fun onMemberMentionSelected(
    model: ChatDetailViewModel,
    state: State<BaseChatDetailUiState>,
    member: ChatMember
) {
    // The mention is applied to the current draft text, and the result replaces the whole draft.
    model.setMessageText(applyMentionToText(chatDetailState(state).messageText, member))
}

private fun onForwardSelectedClick(
    function: (String, List<String>) -> Unit,
    model: ChatDetailViewModel,
    state: State<BaseChatDetailUiState>
) {
    val ids = chatDetailState(state).selectedMessageIds.toList()
    // An empty selection does nothing. The selection is cleared only after the callback has
    // received the ids.
    if (ids.isNotEmpty()) {
        function(chatDetailState(state).roomId, ids)
        model.clearMessageSelection()
    }
}

private fun onStartAudioGroupCall(
    model: ChatDetailViewModel,
    function: (String, String, String, String) -> Unit,
    state: State<BaseChatDetailUiState>
) {
    // Only the first 8 characters of the room id are logged; take(8) returns the whole id if it is
    // shorter.
    model.log.iNow(
        "ChatDetail",
        "event=group_call_start_tap room_id=${chatDetailState(state).roomId.take(8)}",
        "Y"
    )
    // Starting a call always passes type "audio" and action "start".
    function(
        chatDetailState(state).roomId,
        chatDetailState(state).chatTitle,
        "audio",
        "start"
    )
}

internal fun onJoinGroupCall(
    model: ChatDetailViewModel,
    function: (String, String, String, String) -> Unit,
    state: State<BaseChatDetailUiState>
) {
    model.log.iNow(
        "ChatDetail",
        "event=group_call_join_tap room_id=${chatDetailState(state).roomId.take(8)}",
        "Y"
    )
    // Joining takes the call type from the active group call, and falls back to "audio" when there
    // is none.
    function(
        chatDetailState(state).roomId,
        chatDetailState(state).chatTitle,
        chatDetailState(state).activeGroupCall?.callType ?: "audio",
        "join"
    )
}
