/*
 * Turns a key function of index and preset into a key function that takes only the index.
 */
package ru.selnenor.chat.ui.components

internal class DurationWheelItemKey(
    private val key: (index: Int, item: DurationPreset) -> Any,
    private val items: List<DurationPreset>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(index, items[index])
}
