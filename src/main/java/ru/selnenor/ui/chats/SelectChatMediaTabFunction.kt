/*
 * Wraps selectChatMediaTab as a (String) -> Unit, forwarding the tab unchanged.
 */
package ru.selnenor.ui.chats

internal class SelectChatMediaTabFunction(
    private val viewModel: ChatDetailViewModel,
) : (String) -> Unit {
    override fun invoke(tab: String) {
        viewModel.selectChatMediaTab(tab)
    }
}
