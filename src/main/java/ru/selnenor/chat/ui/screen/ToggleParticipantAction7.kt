/*
 * Binds one participant to a selection callback, giving a no-argument function that passes that
 * participant to the callback when called.
 */
package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant

internal class ToggleParticipantAction7(
    private val onToggleSelection: (CreateGroupParticipant) -> Unit,
    private val participant: CreateGroupParticipant,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(participant)
    }
}
