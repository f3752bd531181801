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
        val visibleIds = listState.layoutInfo.visibleItemsInfo
            .mapNotNull { item ->
                val msg = messages.asReversed().getOrNull(item.index) ?: return@mapNotNull null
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
