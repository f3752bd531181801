/*
 * A content-type function that ignores its item and always returns null.
 */
package ru.selnenor.ui.bots

private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
