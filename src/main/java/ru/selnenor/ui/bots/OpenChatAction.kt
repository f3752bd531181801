/*
 * Click handler that opens the bot's chat room, titled with the username prefixed by @. It does
 * nothing when the bot has no room id.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo

internal class OpenChatAction(
    private val bot: BotInfo,
    private val onNavigateToChat: (chatRoomId: String, displayName: String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        if (bot.chatRoomId != null) {
            onNavigateToChat(bot.chatRoomId!!, "@${bot.username}")
        }
    }
}
