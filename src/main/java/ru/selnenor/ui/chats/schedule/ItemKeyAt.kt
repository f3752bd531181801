/*
 * Maps a list index to the key of the item there.
 */
package ru.selnenor.ui.chats.schedule

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
