/*
 * Resolves a grid index to the key computed for the list item there.
 */
package ru.selnenor.chat.ui.components

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
