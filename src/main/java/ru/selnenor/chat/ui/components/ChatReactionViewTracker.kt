package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import ru.selnenor.chat.core.model.Message

/**
 * Помечает сообщения с реакциями других участников как просмотренные,
 * когда строка прокручена в видимую область.
 */
@Composable
fun ChatReactionViewTracker(
    messages: List<Message>,
    currentUserId: String,
    listState: LazyListState,
    onMarkViewed: (List<String>) -> Unit,
) {
    // The effect restarts only when the first visible index or the message data changes, so
    // scrolling within the same top row does not resend.
    LaunchedEffect(listState.firstVisibleItemIndex, messages) {
        // Rows are found by their keys, not their indexes: date headers, the unread divider and
        // pending uploads are rows too. A message row is keyed by its id, an album row by
        // "album:" and its group id.
        val visibleIds = listState.layoutInfo.visibleItemsInfo
            .flatMap { item -> messages.filter { it.id == item.key || "album:${it.mediaGroupId}" == item.key } }
            .mapNotNull { msg ->
                // Only messages not yet marked that have a reaction from someone else; null
                // reactions count as none.
                if (!msg.reactionViewedByMe && msg.reactions?.any { it.userId != currentUserId } == true) msg.id
                else null
            }
        // No callback when nothing qualifies.
        if (visibleIds.isNotEmpty()) {
            onMarkViewed(visibleIds)
        }
    }
}
