/*
 * Maps a list index to its item's key using the given key function.
 */
package ru.selnenor.call.ui

private class ItemKeyByIndex<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
