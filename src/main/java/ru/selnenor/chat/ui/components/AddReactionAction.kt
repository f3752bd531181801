/*
 * Forwards a message id and an emoji, unchanged and in that order, to the supplied reaction
 * callback.
 */
package ru.selnenor.chat.ui.components

private class AddReactionAction(
    private val onAddReaction: (String, String) -> Unit,
) : Function2<String, String, Unit> {
    override fun invoke(
        messageId: String,
        emoji: String,
    ) {
        onAddReaction(messageId, emoji)
    }
}
