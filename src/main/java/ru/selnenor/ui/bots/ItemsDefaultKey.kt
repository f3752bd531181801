/*
 * A key function that returns null for any item, which leaves a lazy list on position-based keys.
 */
package ru.selnenor.ui.bots

private object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
