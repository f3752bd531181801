/*
 * Click handler asking the view model to delete its bot by id.
 */
package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo

internal class DeleteBotAction(
    private val viewModel: BotsViewModel,
    private val bot: BotInfo,
) : () -> Unit {

    override fun invoke() {
        viewModel.deleteBot(bot.id)
    }
}
