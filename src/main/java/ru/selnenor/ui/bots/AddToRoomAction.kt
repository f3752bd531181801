/*
 * Click handler asking the view model to open the add-to-room dialog for its bot.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo

internal class AddToRoomAction(
    private val viewModel: BotsViewModel,
    private val bot: BotInfo,
) : () -> Unit {

    override fun invoke() {
        viewModel.showAddToRoomDialog(bot)
    }
}
