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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.selnenor.chat.core.model.PendingChatAttachment
import ru.selnenor.chat.core.scroll.ViewportClassification
import ru.selnenor.chat.core.viewmodel.IncomingUploadInfo
import ru.selnenor.chat.ui.model.ChatBodyState
import ru.selnenor.chat.ui.theme.ChatUiColors

private fun readStringCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

/**
 * Reading value while composing subscribes the caller to later changes of this state.
 */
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

private fun buildChatItems(
    state: ChatBodyState,
    uploads: List<IncomingUploadInfo>,
    entries: List<ChatRenderEntry>,
    flag: Boolean,
    olderMessages: List<Any?>,
    colors: ChatUiColors,
    classification: ViewportClassification,
    floatingDate: ChatFloatingDateState,
    label: String,
    flag1: Boolean,
    callback: (Any?) -> Unit,
    callback1: (Any?) -> Unit,
    callback2: (Any?) -> Unit,
    callback3: (Any?, Any?, Any?) -> Unit,
    callback4: (Any?) -> Unit,
    callback5: (Any?) -> Unit,
    callback6: (Any?) -> Unit,
    callback7: (Any?) -> Unit,
    callback8: (Any?, Any?) -> Unit,
    callback9: (Any?, Any?) -> Unit,
    callback10: (Any?, Any?, Any?) -> Unit,
    callback11: (Any?, Any?, Any?, Any?) -> Unit,
    callback12: (Any?) -> Unit,
    callback13: (Any?) -> Unit,
    callback14: (Any?) -> Unit,
    callback15: (Any?) -> Unit,
    callback16: (Any?) -> Unit,
    label1: String,
    flag2: Boolean,
    callback17: () -> Unit,
    value: Long,
    fraction: Float,
    callback18: (Any?) -> Unit,
    callback19: (Any?) -> Unit,
    callback20: (Any?) -> Unit,
    player: Player,
    label2: String,
    flag3: Boolean,
    flag4: Boolean,
    flag5: Boolean,
    callback21: () -> Unit,
    value1: Long,
    callback22: (Any?) -> Unit,
    extras: Map<Any?, Any?>,
    lazyColumn: LazyListScope
) {
    // Emission order sets list positions: pending attachments, then incoming uploads, then
    // entries, then the spinner last.
    if (state.pendingAttachments.isNotEmpty()) {
        // Newest pending attachment first
        val reversedAttachments = state.pendingAttachments.asReversed()
        // Keying by localId keeps each pending row's composed state when more attachments are
        // added.
        val pendingKey: (PendingChatAttachment) -> Any = { it.localId }
        lazyColumn.items(reversedAttachments, key = pendingKey) { attachment ->
            PendingAttachmentItem(attachment, state, colors)
        }
    }
    if (uploads.isNotEmpty()) {
        val incomingKey: (IncomingUploadInfo) -> Any = { "incoming:" + it.clientId }
        lazyColumn.items(uploads, key = incomingKey) { upload ->
            IncomingUploadItem(upload, colors)
        }
    }
    // The key ignores the index so an item keeps its key when entries shift. Prefixes keep album,
    // date and upload keys apart from each other; LazyColumn throws on a duplicate key.
    val entryKey: (Int, ChatRenderEntry) -> Any = { _, entry ->
        when (entry) {
                    is ChatRenderEntry.Single -> entry.message.id
                    is ChatRenderEntry.Group -> "album:${entry.groupId}"
                    is ChatRenderEntry.DateHeader -> "date:${entry.epochDay}"
                    // This key is constant, so at most one UnreadDivider may appear in entries.
                    ChatRenderEntry.UnreadDivider -> "unread_divider"
                }
    }
    lazyColumn.itemsIndexed(entries, key = entryKey) { index, entry ->
        ChatRenderEntryItem(
            index, entry, state, uploads, classification, colors,
            floatingDate, label, flag1, callback, callback1, callback2, callback3, callback4, callback5, callback6,
            callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15,
            callback16, label1, flag2, callback17, value, fraction, callback18, callback19, callback20, player,
            label2, flag3, flag4, flag5, callback21, value1, callback22, extras
        )
    }
    // The spinner appears only when flag is set and olderMessages is not empty, so an empty
    // history shows no spinner.
    if (flag && olderMessages.isNotEmpty()) {
        lazyColumn.item(key = "load_older_spinner") {
            Box(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = colors.accentBlue)
            }
        }
    }
}

private fun handleIndicatorClick(
    mode: IndicatorMode,
    onUp: () -> Unit,
    flag: Boolean,
    scope: CoroutineScope,
    onDismissNew: () -> Unit,
    onAfterScroll: () -> Unit,
    listState: LazyListState
) {
    // Up only calls onUp; Hidden does nothing.
    when (mode) {
        IndicatorMode.Up -> onUp()
        IndicatorMode.Down -> {
            scope.launch {
                // The scroll runs in its own coroutine, so onDismissNew and onAfterScroll run
                // right away, before the animation finishes. Item 0 is the first item emitted by
                // buildChatItems: the newest pending attachment, else the first incoming upload,
                // else the first entry.
                listState.animateScrollToItem(0)
            }
            if (flag) {
                onDismissNew()
            }
            onAfterScroll()
        }
        IndicatorMode.Hidden -> Unit
    }
}

fun readIntPairCallback(state: State<(Int, Int) -> Unit>): (Int, Int) -> Unit = state.value

fun readUnitCallback(state: State<() -> Unit>): () -> Unit = state.value

fun readLabelCallback(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun readIndex(state: State<Int>): Int = state.value
