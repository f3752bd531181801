/*
 * Turns a per-item content type function into an index-based one over items.
 */
package ru.selnenor.call.ui

private class ItemContentTypeByIndex<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
