/*
 * Renders the grid cell at an index as a ParticipantTile for items[index]. Every tile gets the
 * same room, camera-switch callback and fixed height. The index is used directly against items, so
 * the grid must be built over this same list.
 */
package ru.selnenor.call.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import io.livekit.android.room.Room

import ru.selnenor.call.core.group.GroupCallParticipant

private class ParticipantGridItemContent(
    private val items: List<GroupCallParticipant>,
    private val room: Room,
    private val onSwitchCamera: () -> Unit,
    private val tileHeight: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        ParticipantTile(
            participant = items[index],
            room = room,
            onSwitchCamera = onSwitchCamera,
            modifier = Modifier.height(tileHeight),
        )
    }
}
