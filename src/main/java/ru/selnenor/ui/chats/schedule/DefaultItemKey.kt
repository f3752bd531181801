package ru.selnenor.ui.chats.schedule

// Default per-item function that yields no value for any item.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Accepts any value, including null, and always returns null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
