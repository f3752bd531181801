/*
 * Maps an index to the content type of the item there.
 */
package ru.selnenor.ui.privacy

class ContactPickerContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
