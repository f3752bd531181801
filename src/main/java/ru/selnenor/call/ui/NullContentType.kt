package ru.selnenor.call.ui

// Content type used for grid items when none is given: always null.
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all items share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
