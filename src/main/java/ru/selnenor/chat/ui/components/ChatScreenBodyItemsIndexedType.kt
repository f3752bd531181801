/*
 * Gives each render entry a content-type tag by its kind, so rows of the same kind share one tag.
 */
package ru.selnenor.chat.ui.components

class ChatScreenBodyItemsIndexedType(private val items: List<ChatRenderEntry>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val entry = items[i]
        return when (entry) {
            is ChatRenderEntry.Single -> "msg"
            is ChatRenderEntry.Group -> "album"
            is ChatRenderEntry.DateHeader -> "date_header"
            // This branch is an equality match against the UnreadDivider value, not a type check.
            ChatRenderEntry.UnreadDivider -> "unread_divider"
        }
    }
}
