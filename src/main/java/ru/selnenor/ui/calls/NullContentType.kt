package ru.selnenor.ui.calls

/** contentType по умолчанию: для любого элемента null. */
internal class NullContentType : (Any?) -> Any? {
    /**
     * Every row gets the same null type, so all rows share one reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
