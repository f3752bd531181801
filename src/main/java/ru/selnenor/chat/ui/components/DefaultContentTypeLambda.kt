package ru.selnenor.chat.ui.components

/** Default content type for lazy list items: none. */
private object DefaultContentTypeLambda : Function1<Any?, Any?> {
    /**
     * Every item gets null, so no item has a content type of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
