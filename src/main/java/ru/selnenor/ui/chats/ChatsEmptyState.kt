/*
 * Draws the chat list's placeholder when there are no rooms, centred in the space it is given. The
 * compact flag shrinks the padding, the icon and the title style. The hint text depends only on
 * whether the family state lists any children. Below the hint come two buttons, a filled one that
 * calls onFindPeople and an outlined one that calls onContacts. The screen keeps no state of its
 * own, and both buttons pass their taps straight to the caller's callbacks.
 */
package ru.selnenor.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors
import ru.selnenor.ui.theme.Dimens

/**
 * What the chat list shows when it has no rooms: a hint that depends on whether children are
 * linked, and two ways to start — find people, or open the contacts. [compact] is for the wide
 * two-pane layout, where the list column is narrow.
 */
@Composable
internal fun ChatsEmptyState(
    appColors: AppColors,
    compact: Boolean,
    familyState: FamilyChatsUiState,
    onContacts: () -> Unit,
    onFindPeople: () -> Unit,
) {
    // The Box fills the available space and centres the column inside it, both across and down.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // Compact mode uses 16-step padding instead of 32-step padding, so the content fits the
        // narrow list column of the two-pane layout.
        Column(
            modifier = Modifier.padding(if (compact) Dimens.space16 else Dimens.space32),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon has no content description because it is decorative; the title below it
            // carries the meaning. Its size is 56 dp in compact mode and 80 dp otherwise.
            Icon(
                imageVector = Icons.Default.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 56.dp else 80.dp),
                tint = appColors.textHint,
            )
            Spacer(Modifier.height(Dimens.space16))
            // The title style drops from titleLarge to titleMedium in compact mode.
            Text(
                text = stringResource(R.string.chats_empty_title),
                color = appColors.textPrimary,
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Dimens.space8))
            // A non-empty children list selects the children-present hint, and an empty list
            // selects the generic one.
            Text(
                text = stringResource(
                    if (familyState.children.isNotEmpty()) {
                        R.string.chats_empty_children_present
                    } else {
                        R.string.chats_empty_generic
                    },
                ),
                color = appColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(Dimens.space24))
            // Finding people is the filled teal button, which makes it the more prominent of the
            // two actions.
            Button(
                onClick = onFindPeople,
                shape = RoundedCornerShape(Dimens.space12),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appColors.teal,
                    contentColor = appColors.textOnAccent,
                ),
            ) {
                Text(stringResource(R.string.chats_new_message_find_people))
            }
            Spacer(Modifier.height(Dimens.space8))
            // The outlined button sets its text colour to textPrimary explicitly instead of
            // relying on the button's default content colour.
            OutlinedButton(
                onClick = onContacts,
                shape = RoundedCornerShape(Dimens.space12),
            ) {
                Text(stringResource(R.string.chats_new_message_contacts), color = appColors.textPrimary)
            }
        }
    }
}
