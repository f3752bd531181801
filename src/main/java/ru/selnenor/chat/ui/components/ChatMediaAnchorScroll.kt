/*
 * Scrolls a chat list so the entry holding a pending message id comes into view, after rebuilding
 * render entries from the non-deleted messages. When no entry holds the id, it reports that
 * instead of scrolling.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ru.selnenor.chat.core.model.Message

@Composable
fun ChatMediaAnchorScrollEffect(
    pendingScrollMessageId: String?,
    messages: List<Message>,
    listState: LazyListState,
    onScrolled: (String) -> Unit,
    onNotFound: (String) -> Unit = {},
    firstUnreadMessageId: String? = null
) {
    // Changing the target, the message list or the unread marker cancels any running scroll and
    // starts the search again.
    LaunchedEffect(pendingScrollMessageId, messages, firstUnreadMessageId) {
        val targetId = pendingScrollMessageId ?: return@LaunchedEffect
        // Repeated ids keep only their first occurrence, so a duplicate cannot shift the entry
        // indexes.
        val filter = messages.filter { !it.isDeleted }.distinctBy { it.id }

        val listEntries = buildChatRenderEntries(filter, firstUnreadMessageId)
        // A grouped entry matches when any of its messages has the id. Other entry kinds never
        // match.
        val index = listEntries.indexOfFirst { entry ->
            when (entry) {
                is ChatRenderEntry.Single -> entry.message.id == targetId
                is ChatRenderEntry.Group -> entry.messages.any { it.id == targetId }
                else -> false
            }
        }
        
        if (index < 0) {
            onNotFound(targetId)
            return@LaunchedEffect
        }
        // The list item index is counted from the end of the entries.
        listState.animateScrollToItem(listEntries.size - 1 - index)
        // This runs only after the animation finishes. For example, with 10 entries and a match at
        // index 2, the scroll target was 10 - 1 - 2 = 7.
        onScrolled(targetId)
    }
}
