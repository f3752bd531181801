/*
 * Adapts loadMoreChatMedia into a no-argument function value.
 */
package ru.selnenor.ui.chats

internal class LoadMoreChatMediaFunction(
    private val viewModel: ChatDetailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreChatMedia()
    }
}
