/*
 * Key function that ignores its argument and always returns null.
 */
package ru.selnenor.chat.ui.components

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
