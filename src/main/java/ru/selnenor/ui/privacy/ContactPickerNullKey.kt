/*
 * Key selector that yields null for any item it receives.
 */
package ru.selnenor.ui.privacy

object ContactPickerNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
