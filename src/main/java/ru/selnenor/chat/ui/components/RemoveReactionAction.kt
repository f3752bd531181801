/*
 * Forwards a message id and an emoji, unchanged and in that order, to the supplied
 * reaction-removal callback.
 */
package ru.selnenor.chat.ui.components

private class RemoveReactionAction(
    private val onRemoveReaction: (String, String) -> Unit,
) : Function2<String, String, Unit> {
    override fun invoke(
        messageId: String,
        emoji: String,
    ) {
        onRemoveReaction(messageId, emoji)
    }
}
