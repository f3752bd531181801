/*
 * Resolves a grid index to the content type of the list item there.
 */
package ru.selnenor.chat.ui.components

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
