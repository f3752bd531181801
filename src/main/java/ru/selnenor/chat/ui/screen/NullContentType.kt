/*
 * A content-type function that returns null for every item it receives.
 */
package ru.selnenor.chat.ui.screen

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
