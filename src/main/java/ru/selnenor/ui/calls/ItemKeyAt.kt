package ru.selnenor.ui.calls

/** Ключ строки по индексу: функция key, применённая к элементу списка. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return stable, unique values.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
