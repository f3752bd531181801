/*
 * Maps a list index to the content type of the item there.
 */
package ru.selnenor.ui.chats.schedule

class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: kotlin.collections.List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
