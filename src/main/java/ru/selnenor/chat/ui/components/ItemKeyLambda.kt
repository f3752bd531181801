/*
 * Maps a list index to the key that key computes for items[index].
 */
package ru.selnenor.chat.ui.components

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
