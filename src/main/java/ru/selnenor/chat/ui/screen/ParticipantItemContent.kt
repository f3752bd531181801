/*
 * Draws the participant row at a given index: it takes the participant from items, treats it as
 * selected when its userId is in selectedIds, and passes a remembered toggle callback to
 * ParticipantSelectItem.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.ui.theme.CreateGroupColors

class ParticipantItemContent(
    private val items: List<CreateGroupParticipant>,
    private val colors: CreateGroupColors,
    private val selectedIds: Set<Any>,
    private val onToggleSelection: (CreateGroupParticipant) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        val selected = participant.userId in selectedIds
        // Keyed on the callback and the participant, so one lambda instance is reused across
        // recompositions until either of them changes.
        val onToggle: () -> Unit = remember(onToggleSelection, participant) {
            { onToggleSelection(participant) }
        }
        ParticipantSelectItem(colors, participant, selected, onToggle)
    }
}
