/*
 * Adapts ChatsViewModel.prefetchSingle into a (String) -> Unit callback that takes an id.
 */
package ru.selnenor.ui.chats

private class ChatsScreen10Prefetch(
    private val receiver: ChatsViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.prefetchSingle(id)
    }
}
