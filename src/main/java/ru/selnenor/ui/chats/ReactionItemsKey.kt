/*
 * Turns a per-item key function into an index-based one by looking up each item in the list.
 */
package ru.selnenor.ui.chats

private class ReactionItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
