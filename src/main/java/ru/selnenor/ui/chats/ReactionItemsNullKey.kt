/*
 * A key function that returns null for every item.
 */
package ru.selnenor.ui.chats

private object ReactionItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
