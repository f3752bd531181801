/*
 * Adapts a per-item content-type function to index-based lookup by reading the item at that index;
 * out-of-range indices throw.
 */
package ru.selnenor.chat.ui.components

// Maps a lazy-list index to the content type of the item at that index.
class ChatInfoSheetItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
