/*
 * Serves as a pointerInput block that reports the room id on the first down of each gesture.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope
import ru.selnenor.chat.core.model.ChatRoom

internal class ChatRoomItemPressBlock(
    private val room: ChatRoom,
    private val onPressDown: (roomId: String) -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(pointerScope: PointerInputScope) {
        pointerScope.awaitEachGesture {
            // With requireUnconsumed = false, the down still counts when another handler has
            // already consumed it.
            awaitFirstDown(requireUnconsumed = false)
            onPressDown(room.id)
        }
    }
}
