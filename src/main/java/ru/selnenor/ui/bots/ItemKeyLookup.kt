package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyLookup(
    private val key: (BotInfo) -> Any,
    private val items: List<BotInfo>,
) : (Int) -> Any {

    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
