/*
 * Draws the cancel button of the wipe-history dialog. Clicking it only sets pendingWipeRoom to
 * null, so no wipe is requested.
 */
package ru.selnenor.ui.chats

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.selnenor.chat.core.model.ChatRoom

internal class ChatsScreenCancelButtonContent(
    private val pendingWipeRoom: MutableState<ChatRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                pendingWipeRoom.value = null
            },
            content = ChatsScreenSlots.wipeCancelLabel,
        )
    }
}
