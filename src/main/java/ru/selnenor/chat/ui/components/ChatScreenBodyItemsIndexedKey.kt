/*
 * Turns a key function of index and item into a lookup that takes only the index.
 */
package ru.selnenor.chat.ui.components

class ChatScreenBodyItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
