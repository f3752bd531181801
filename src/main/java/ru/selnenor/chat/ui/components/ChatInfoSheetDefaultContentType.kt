/*
 * Returns null for every item, so all lazy-list items share one content type.
 */
package ru.selnenor.chat.ui.components

// Content type used for lazy-list items when none is given.
object ChatInfoSheetDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
