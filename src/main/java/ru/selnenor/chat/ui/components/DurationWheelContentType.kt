package ru.selnenor.chat.ui.components

// All wheel items share the default (null) content type.
internal class DurationWheelContentType(
    private val items: List<DurationPreset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items, like the key.
        items[index]
        return null
    }
}
