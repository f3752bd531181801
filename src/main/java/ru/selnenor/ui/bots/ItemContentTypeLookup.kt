package ru.selnenor.ui.bots

import ru.selnenor.chat.core.model.BotInfo

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (BotInfo) -> Any?,
    private val items: List<BotInfo>,
) : (Int) -> Any? {

    /**
     * The index must come from this same items list, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
