package ru.selnenor.ui.dashboard

// Default per-item content type for lazy list items: always null.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
