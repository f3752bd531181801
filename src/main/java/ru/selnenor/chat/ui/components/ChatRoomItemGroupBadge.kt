/*
 * Shows a small group label in the list's accent colour, padded 5 dp sideways and 2 dp vertically,
 * at 10 sp medium weight.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors

@Composable
internal fun ChatRoomItemGroupBadge(colors: ChatListColors) {
    // The text comes from string resources, so its wording depends on the device locale, not on
    // the room.
    val label = stringResource(R.string.chat_room_group_badge)
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        color = colors.accent,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
    )
}
