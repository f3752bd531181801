package ru.selnenor.ui.bots

/** Default content type: every item gets null. */
internal object NoContentType : (Any?) -> Any? {

    /**
     * Ignores the item, so all items share the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
