/*
 * Draws one chat in the forward picker's list and keeps no state of its own. Whether the row is
 * selected comes in through isSelected, every color comes from the ForwardPickerColors palette,
 * and a tap is only passed up through onClick for the caller to change the selection. The title is
 * worked out once and shared by the avatar and the label, so the two always show the same name.
 */
package ru.selnenor.chat.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatRoom
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.components.RoomAvatar
import ru.selnenor.chat.ui.theme.ForwardPickerColors
import ru.selnenor.chat.ui.util.getChatAvatarUrl
import ru.selnenor.chat.ui.util.getChatTitle

/**
 * One room of the forward picker: avatar, title and a round check that fills when the room is
 * chosen. The whole row toggles the choice.
 */
@Composable
internal fun ForwardPickerRoomRow(
    room: ChatRoom,
    currentUserId: String?,
    isSelected: Boolean,
    colors: ForwardPickerColors,
    onClick: () -> Unit,
) {
    // The saved-chat and fallback titles are read with stringResource here, during composition,
    // and passed into getChatTitle, so they follow the current resources; the result feeds both
    // the avatar's fallbackTitle and the label.
    val title = getChatTitle(
        room,
        currentUserId,
        stringResource(R.string.chat_room_saved_title),
        stringResource(R.string.chat_room_fallback_title),
    )
    // clickable comes before background and padding, so the tap and ripple area spans the full
    // row, padding included. A selected row gets the accent color at 8% alpha instead of the plain
    // background, so the highlight stays faint behind the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (isSelected) colors.accent.copy(alpha = 0.08f) else colors.background)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The group and saved flags come from plain string checks on room.type: "group" sets
        // isGroup, "saved" sets isSaved, and any other type sets neither.
        RoomAvatar(
            fallbackTitle = title,
            avatarUrl = getChatAvatarUrl(room, currentUserId),
            isGroup = room.type == "group",
            size = 44.dp,
            color1 = colors.accent,
            color2 = colors.sendAccent,
            contentColor = colors.textOnAccent,
            iconTint = colors.textOnAccent,
            isSaved = room.type == "saved",
        )
        // weight(1f) gives the title all the width left between the avatar and the check, so a
        // long title is cut with an ellipsis on one line and never pushes the check out of the
        // row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // clip(CircleShape) comes before the conditional modifier, so the selected fill is drawn
        // as a circle.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .then(
                    if (isSelected) {
                        Modifier.background(colors.sendAccent)
                    } else {
                        // An unselected room shows only a 1.5 dp ring in the hint color, with no
                        // fill.
                        Modifier.border(1.5.dp, colors.textHint, CircleShape)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The check is drawn only for a selected room, and its content description announces
            // that state to accessibility services.
            if (isSelected) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = stringResource(R.string.chat_bubble_selected),
                    modifier = Modifier.size(16.dp),
                    tint = colors.textOnAccent,
                )
            }
        }
    }
}
