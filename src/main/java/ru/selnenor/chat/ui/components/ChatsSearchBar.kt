/*
 * Draws a search field for the chat list that does not accept typing: a rounded surface with the
 * card background holds a search icon and the hint text, both in the hint colour. The whole
 * surface is clickable and passes taps to onClick, so opening the real search is left to the
 * caller.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatListColors

/**
 * Поле поиска на экране списка чатов.
 * Само не принимает ввод: по тапу вызывает onClick.
 */
@Composable
fun ChatsSearchBar(
    hint: String,
    colors: ChatListColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, and padding comes before clickable, so the 16dp/8dp
    // outer margin is not part of the tap area.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = colors.cardBg,
    ) {
        // The icon and hint are centred vertically; 10dp of vertical padding around a 22dp icon
        // makes the bar at least 42dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = stringResource(R.string.chat_search_field_hint),
                modifier = Modifier.size(22.dp),
                tint = colors.textHint
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = hint,
                color = colors.textHint,
                fontSize = 15.sp
            )
        }
    }
}
