/*
 * Turns a per-participant content-type function into an index lookup, so any index must stay
 * within the items list.
 */
package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant

class ItemContentTypeLambda(
    private val contentType: (CreateGroupParticipant) -> Any?,
    private val items: List<CreateGroupParticipant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
