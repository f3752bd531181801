/*
 * Draws a rounded card with a group icon, a title with an optional participant line, and a join
 * button at the end. The card keeps no state; the join tap is its only output, passed straight to
 * the caller.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Strip under the toolbar while a group call runs in this room: how many people are in it and a
 * button to join. A count of zero or less leaves the participant line out.
 */
@Composable
fun GroupCallBanner(
    participantCount: Int,
    colors: ChatUiColors,
    onJoin: () -> Unit,
) {
    // The padding insets the card from the edges and from neighbouring content; the shape and
    // surfaceVariant colour give it the look of a raised strip.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.surfaceVariant,
    ) {
        // The padding is tighter at the end, where the button already has its own inner padding;
        // spacedBy puts 10 dp between the icon, the text and the button.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // With a null description, screen readers skip the icon and read the texts beside it.
            // The online tint matches the join button.
            Icon(
                imageVector = Icons.Default.Groups,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.online,
            )
            // Weight 1 gives the text column whatever width the icon and button leave, which
            // pushes the button to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.chat_group_call_active),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The count is passed twice: once to choose the plural form and once as the format
                // argument, so 3 selects the form for three and inserts 3.
                if (participantCount > 0) {
                    Text(
                        text = pluralStringResource(
                            R.plurals.chat_call_group_participants,
                            participantCount,
                            participantCount,
                        ),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The online container colour with white text marks joining as the main action of the
            // strip.
            Button(
                onClick = onJoin,
                colors = ButtonDefaults.buttonColors(containerColor = colors.online, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                // Localized label; the button's colours come from the containerColor and
                // contentColor set above.
                Text(stringResource(R.string.chat_group_call_join))
            }
        }
    }
}
