/*
 * Maps an index to the key of the item there.
 */
package ru.selnenor.ui.privacy

class ContactPickerItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = key(items[i])
}
