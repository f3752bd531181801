/*
 * Maps a list index to the key that the given function derives from the participant at that index.
 */
package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant

class ItemKeyLambda2(
    private val key: (CreateGroupParticipant) -> Any,
    private val items: List<CreateGroupParticipant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
