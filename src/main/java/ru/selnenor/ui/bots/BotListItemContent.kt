/*
 * Builds the card for one row of a lazy bot list. It looks up the bot by index, wraps the delete,
 * add-to-room and open-chat handlers in small action objects, and hands them to BotCard.
 */
package ru.selnenor.ui.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.chat.core.model.BotInfo

internal class BotListItemContent(
    private val items: List<BotInfo>,
    private val viewModel: BotsViewModel,
    private val onNavigateToChat: (chatRoomId: String, displayName: String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside the same list the lazy list was sized from; otherwise the
        // lookup throws.
        val bot = items[index]
        // Each handler is remembered with its inputs as keys, so recomposition reuses one instance
        // until the view model, bot or navigation callback changes.
        val onDelete = remember(viewModel, bot) { DeleteBotAction(viewModel, bot) }
        val onAddToRoom = remember(viewModel, bot) { AddToRoomAction(viewModel, bot) }
        val onOpenChat = remember(bot, onNavigateToChat) { OpenChatAction(bot, onNavigateToChat) }
        BotCard(
            bot         = bot,
            onDelete    = onDelete,
            onAddToRoom = onAddToRoom,
            onOpenChat  = onOpenChat,
        )
    }
}
