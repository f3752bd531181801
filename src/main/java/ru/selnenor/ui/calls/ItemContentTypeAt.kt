package ru.selnenor.ui.calls

/** Тип строки по индексу: функция contentType, применённая к элементу списка. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, as in the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
