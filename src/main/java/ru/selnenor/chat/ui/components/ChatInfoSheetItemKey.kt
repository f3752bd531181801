/*
 * Adapts a per-item key function to index-based lookup; an index outside items throws
 * IndexOutOfBoundsException.
 */
package ru.selnenor.chat.ui.components

// Maps a lazy-list index to the key of the item at that index.
class ChatInfoSheetItemKey<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
