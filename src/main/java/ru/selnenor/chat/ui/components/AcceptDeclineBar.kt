/*
 * Draws the panel shown for a room the user has not accepted yet, as one composable with no state
 * of its own. The room type decides between group wording and private wording. In a private room,
 * the other person's name decides between naming them and a generic line. Both buttons only pass
 * the click to the caller's lambdas, so nothing here hides the bar; it goes away when the caller
 * stops composing it.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Stands in for the composer while the current user has not accepted the room yet. A group invite
 * says so; a private request names the other person when known. Decline and Accept report the
 * choice; the room's new state arrives from outside.
 */
@Composable
fun AcceptDeclineBar(
    otherName: String,
    colors: ChatUiColors,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    roomType: String,
) {
    // Only the exact string "group" counts as a group. Any other room type, including an empty
    // one, gets the private-request wording.
    val isGroup = roomType == "group"
    // Rounded only at the top corners, with the full width filled.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.surfaceVariant,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        // navigationBarsPadding keeps the buttons above the system navigation bar, and the inner
        // padding is added on top of that inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank name falls back to the "new user" wording instead of an empty title.
            val title = when {
                // The group case is checked first, so in a group otherName is ignored even when it
                // is filled in.
                isGroup -> stringResource(R.string.chat_accept_group_invited)
                otherName.isBlank() -> stringResource(R.string.chat_accept_new_wants)
                else -> otherName
            }
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
            // Example: a private room with otherName "Ann" gets the title "Ann" and a hint of the
            // peer-wants string, then ". ", then the private hint. With a blank name, the title is
            // the new-user string and the hint is the private hint alone.
            val hint = when {
                isGroup -> stringResource(R.string.chat_accept_group_hint)
                otherName.isBlank() -> stringResource(R.string.chat_accept_private_hint)
                else -> stringResource(R.string.chat_accept_peer_wants) + ". " +
                    stringResource(R.string.chat_accept_private_hint)
            }
            Text(
                text = hint,
                modifier = Modifier.fillMaxWidth(),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both buttons take weight 1f, so they split the row's width equally with 12dp between
            // them, Decline first.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Decline is outlined and tinted with the error colour, while Accept below is
                // filled with the primary colour and white text.
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.error),
                ) {
                    Text(stringResource(R.string.chat_action_decline))
                }
                Button(
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = Color.White),
                ) {
                    Text(stringResource(R.string.chat_action_accept))
                }
            }
        }
    }
}
