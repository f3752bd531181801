/*
 * Small accessors read or write a Compose State's value, alongside a builder that adds the chat
 * list's rows to a LazyListScope and a click handler for the list's round scroll button. The
 * builder adds rows in a fixed order: pending attachments, incoming uploads, rendered entries,
 * then the optional spinner. Every row gets a key, and LazyColumn requires keys to be unique
 * across the whole list. The builder and handler keep no state of their own and act only on the
 * state, scope and callbacks passed in.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.viewmodel.IncomingUploadInfo
import ru.selnenor.chat.ui.model.ChatBodyState
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Returns the lambda held at the moment of the call, so the caller invokes whatever callback the
 * state holds now rather than one captured earlier.
 */
private fun readStringCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

fun writeBooleanState(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readIntState(state: MutableState<Int>): Int = state.value

private fun writeIntState(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun readScrollIndex(state: MutableState<Int>): Int = state.value

private fun writeScrollIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

/**
 * Fills the chat list, which is laid out bottom-up: pending attachments (newest first), incoming
 * uploads, then [entries] (newest first) drawn by [entryContent], and the older-page spinner at
 * the top when [flag] is set.
 */
internal fun buildChatItems(
    state: ChatBodyState,
    uploads: List<IncomingUploadInfo>,
    entries: List<ChatRenderEntry>,
    flag: Boolean,
    olderMessages: List<Any?>,
    colors: ChatUiColors,
    lazyColumn: LazyListScope,
    entryContent: @Composable (index: Int, entry: ChatRenderEntry) -> Unit,
) {
    if (state.pendingAttachments.isNotEmpty()) {
        // Newest pending attachment first
        val reversedAttachments = state.pendingAttachments.asReversed()
        // Keying by localId lets a row keep its identity and remembered state when newer
        // attachments are inserted before it.
        val pendingKey: (PendingChatAttachment) -> Any = { it.localId }
        lazyColumn.items(reversedAttachments, key = pendingKey) { attachment ->
            PendingAttachmentItem(attachment, state, colors)
        }
    }
    if (uploads.isNotEmpty()) {
        // The "incoming:" prefix keeps these keys apart from the "date:" and "album:" forms used
        // later in the same list.
        val incomingKey: (IncomingUploadInfo) -> Any = { "incoming:" + it.clientId }
        lazyColumn.items(uploads, key = incomingKey) { upload ->
            IncomingUploadItem(upload, colors)
        }
    }
    // Each entry variant maps to its own key form because a duplicate key anywhere in the list
    // makes LazyColumn throw. For example, a date header with epochDay 19000 becomes "date:19000".
    val entryKey: (Int, ChatRenderEntry) -> Any = { _, entry ->
        when (entry) {
                    is ChatRenderEntry.Single -> entry.message.id
                    is ChatRenderEntry.Group -> "album:${entry.groupId}"
                    is ChatRenderEntry.DateHeader -> "date:${entry.epochDay}"
                    // This key is fixed, so entries can hold at most one unread divider without a
                    // key clash.
                    ChatRenderEntry.UnreadDivider -> "unread_divider"
                }
    }
    // The index given to entryContent counts only within entries, not the whole list, because the
    // pending and incoming rows come before them.
    lazyColumn.itemsIndexed(entries, key = entryKey) { index, entry ->
        entryContent(index, entry)
    }
    // The spinner needs both the loading flag and at least one older message. Being added last, it
    // appears at the top of the bottom-up list.
    if (flag && olderMessages.isNotEmpty()) {
        lazyColumn.item(key = "load_older_spinner") {
            Box(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = colors.primary)
            }
        }
    }
}

/**
 * Runs the chat list's round button: [IndicatorMode.Up] jumps through [onUp], [IndicatorMode.Down]
 * scrolls to the newest row, clears the unread divider when [flag] says one is shown, and reports the
 * jump.
 */
internal fun handleIndicatorClick(
    mode: IndicatorMode,
    onUp: () -> Unit,
    flag: Boolean,
    scope: CoroutineScope,
    onDismissNew: () -> Unit,
    onAfterScroll: () -> Unit,
    listState: LazyListState
) {
    when (mode) {
        IndicatorMode.Up -> onUp()
        IndicatorMode.Down -> {
            // The scroll runs in its own coroutine, so onDismissNew and onAfterScroll run at once,
            // before the animation ends.
            scope.launch {
                // Index 0 is the first row added, which in this bottom-up list is the newest one.
                listState.animateScrollToItem(0)
            }
            if (flag) {
                onDismissNew()
            }
            onAfterScroll()
        }
        // In Hidden mode the button is not shown, so a click does nothing.
        IndicatorMode.Hidden -> Unit
    }
}

/**
 * Returns the two-argument callback the state holds at the time of the call.
 */
fun readIntPairCallback(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

fun readUnitCallback(state: State<() -> Unit>): () -> Unit = state.value

fun readLabelCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

/**
 * Reads the current value without writing, unlike the Int helpers above that also set it.
 */
private fun readIndex(state: State<Int>): Int = state.value
