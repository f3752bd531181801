/*
 * A function object that ignores its item and always returns null.
 */
package ru.selnenor.chat.ui.screen

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
