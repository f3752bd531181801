/*
 * Draws a centered column with an icon, a title, a message picked from the family state and
 * profile flag, and two actions. The composable holds no state of its own. It reads children from
 * familyState on each recomposition and only writes to showUserSearch, which the caller owns.
 * Group creation is handed off through the onNavigateToCreateGroup callback.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.selnenor.R
import ru.selnenor.ui.theme.AppColors

@Composable
internal fun ChatsScreenContent(
    colors: AppColors,
    isFamilyProfile: Boolean,
    onNavigateToCreateGroup: () -> Unit,
    familyState: State<FamilyChatsUiState>,
    showUserSearch: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The column is sized to its content, so the outer Box centers the whole group while the
        // items stack from the top with explicit spacers between them.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null content description marks the icon as decorative, so screen readers skip it.
            Icon(
                Icons.Default.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = colors.textHint,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.chats_empty_title),
                color = colors.textHint,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    // Branch order matters: a family profile with one or more children gets the
                    // children-present text. isFamilyProfile is only checked when the list is
                    // empty, and every other case falls through to the generic text.
                    familyState.value.children.isNotEmpty() ->
                        stringResource(R.string.chats_empty_children_present)
                    isFamilyProfile                         ->
                        stringResource(R.string.chats_empty_no_children)
                    else                                    ->
                        stringResource(R.string.chats_empty_generic)
                },
                color = colors.navUnselected,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // This only sets the flag to true. Nothing here resets it, so the caller must set it
            // back to false, or the search stays requested.
            Button(
                onClick = { showUserSearch.value = true },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.teal,
                    contentColor = colors.textOnAccent,
                ),
            ) {
                Text(stringResource(R.string.chats_start_chat))
            }
            Spacer(Modifier.height(10.dp))
            // The click is forwarded unchanged, so navigation happens in whatever the caller
            // supplies.
            OutlinedButton(
                onClick = onNavigateToCreateGroup,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(stringResource(R.string.groups_create_btn))
            }
        }
    }
}
