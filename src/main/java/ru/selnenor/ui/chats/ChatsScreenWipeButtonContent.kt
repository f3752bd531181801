/*
 * Draws the confirm button of the wipe-history dialog, which wipes the room it was built with.
 */
package ru.selnenor.ui.chats

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.selnenor.chat.core.model.ChatRoom

internal class ChatsScreenWipeButtonContent(
    private val viewModel: ChatsViewModel,
    private val room: ChatRoom,
    private val pendingWipeRoom: MutableState<ChatRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                viewModel.wipeRoomHistory(room.id)
                pendingWipeRoom.value = null
            },
            content = ChatsScreenSlots.wipeConfirmLabel,
        )
    }
}
