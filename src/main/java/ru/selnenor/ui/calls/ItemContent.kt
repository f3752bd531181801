/*
 * Renders one row of the call history in a lazy list: it reads the item at the given index as a
 * CallRecord and hands it to CallHistoryRow together with the titles and theme colors. The click
 * handler is remembered against the record, the user, the rooms, the callback and the three
 * titles, so it is rebuilt only when one of these changes. On click it looks up the peer and a
 * room to redial, and it calls onCallBack only when both are found.
 */
package ru.selnenor.ui.calls

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.data.api.CallRecord
import ru.selnenor.ui.theme.AppColors

/**
 * Строка списка звонков. По клику перезванивает собеседнику, если известны
 * его id и комната для повторного звонка.
 */
internal class ItemContent(
    private val items: List<Any?>,
    private val currentUserId: String,
    private val rooms: List<ChatRoom>,
    private val fallbackName: String,
    private val savedTitle: String,
    private val chatFallback: String,
    private val context: Context,
    private val colors: AppColors,
    private val onCallBack: (String, String, String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a CallRecord, so only indexes of call
        // records may be routed here.
        val record = items[index] as CallRecord
        val onClick = remember(
            record, currentUserId, rooms, onCallBack,
            fallbackName, savedTitle, chatFallback,
        ) {
            // The label lets the handler return early without calling onCallBack.
            action@{
                val peerUserId = resolvePeerId(record, currentUserId).orEmpty()
                val roomId = resolveRedialRoomId(record, currentUserId, rooms)
                // orEmpty turns a missing peer id into an empty string, so a null or blank id, or
                // a missing room, makes the click do nothing.
                if (peerUserId.isBlank() || roomId == null) return@action
                val peerName = resolvePeerName(
                    call = record,
                    currentUserId = currentUserId,
                    rooms = rooms,
                    fallback = fallbackName,
                    savedTitle = savedTitle,
                    chatFallback = chatFallback,
                )
                // The arguments go in this order: peer id, peer name, the record's call type, then
                // the redial room id.
                onCallBack(peerUserId, peerName, record.call_type, roomId)
            }
        }
        CallHistoryRow(
            call = record,
            currentUserId = currentUserId,
            rooms = rooms,
            contactTitle = fallbackName,
            savedTitle = savedTitle,
            chatTitle = chatFallback,
            ctx = context,
            avatarStart = colors.gradientStart,
            avatarEnd = colors.gradientEnd,
            nameColor = colors.textPrimary,
            secondaryColor = colors.textSecondary,
            missedColor = colors.error,
            onCall = onClick,
        )
    }
}
