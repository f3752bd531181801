/*
 * Renders the add-member dialog body from caller-supplied state and sends every user action back
 * out, either through callbacks or by writing the shared pendingInviteUser holder. The Search key
 * on the keyboard and the search button both call onSearchMembers. The results area picks one of
 * three states from the results, the error and the has-searched flag. The contacts list below it
 * does not depend on the search. Two private helpers draw the field's leading icon and the button
 * label, which changes while a search runs.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors

/**
 * Body of the add-member dialog: search by username, the found users and the family and contacts
 * that can be added. Picking a candidate only stores it in [pendingInviteUser] for the invite
 * confirmation.
 */
@Composable
internal fun ChatInfoSheetProvidedContent(
    colors: ChatUiColors,
    onSearchMembers: () -> Unit,
    dividerColor: Color,
    memberSearchQuery: String,
    onMemberSearchQueryChange: (String) -> Unit,
    memberSearchResults: List<CreateGroupParticipant>,
    memberSearchError: String?,
    memberHasSearched: Boolean,
    availableParticipants: List<CreateGroupParticipant>,
    isAddingMember: Boolean,
    isSearchingMemberCandidates: Boolean,
    warningColor: Color,
    pendingInviteUser: MutableState<CreateGroupParticipant?>
) {
    // All sections are direct children of this column, so the 12dp gap separates every visible
    // block, including conditional ones.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.chat_add_member_desc),
            color = colors.textSecondary,
            fontSize = 14.sp
        )

        // The field is controlled: typed text appears only after the caller feeds the new value
        // back as memberSearchQuery through onMemberSearchQueryChange.
        OutlinedTextField(
            value = memberSearchQuery,
            onValueChange = onMemberSearchQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(stringResource(R.string.chat_member_search_placeholder))
            },
            prefix = {
                ChatInfoSheetContentPrefix(colors)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchMembers() }),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                cursorColor = colors.primary,
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = dividerColor
            )
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The button is disabled while isSearchingMemberCandidates is true, so it cannot start
            // another search until the flag clears.
            TextButton(
                onClick = onSearchMembers,
                enabled = !isSearchingMemberCandidates
            ) {
                ChatInfoSheetContentButtonLabel(isSearchingMemberCandidates, colors)
            }
        }

        // Three outcomes. Non-empty results show the list. No error and no search yet shows
        // nothing. Anything else shows a message. For example, a finished search with an empty
        // list and a null error falls through to the "no users found" text.
        if (memberSearchResults.isNotEmpty()) {
            Text(
                text = stringResource(R.string.chat_found_users),
                color = colors.textHint,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Tapping a found user only records it in pendingInviteUser; the caller's confirmation
            // flow reads that state.
            memberSearchResults.forEach { participant ->
                GroupMemberCandidateRow(participant, isAddingMember, colors, warningColor) {
                    pendingInviteUser.value = participant
                }
            }
        } else if (memberSearchError == null && memberHasSearched == false) {
            // Ничего не показываем до первой попытки пользователя выполнить поиск.
        } else {
            // A non-null error is shown as-is in the error colour. Otherwise the stock "no users
            // found" string uses the secondary text colour.
            Text(
                text = memberSearchError ?: stringResource(R.string.chat_no_users_found),
                color = memberSearchError?.let { colors.error } ?: colors.textSecondary,
                fontSize = 13.sp
            )
        }

        // These candidates are listed whatever the search state is. The empty-list hint below
        // appears only before any search and while there are no search results, so it disappears
        // once the user has searched.
        if (availableParticipants.isNotEmpty()) {
            Text(
                text = stringResource(R.string.chat_family_and_contacts),
                color = colors.textHint,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            availableParticipants.forEach { participant ->
                GroupMemberCandidateRow(participant, isAddingMember, colors, warningColor) {
                    // Same effect as picking a search result: the participant waits in
                    // pendingInviteUser for the invite confirmation.
                    pendingInviteUser.value = participant
                }
            }
        } else if (memberHasSearched == false && memberSearchResults.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_no_local_contacts),
                color = colors.textSecondary,
                fontSize = 13.sp
            )
        }

        // While isAddingMember is true, a centred 24dp spinner appears after both lists. The same
        // flag is also passed to every candidate row.
        if (isAddingMember) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = colors.primary,
                    strokeWidth = 2.dp
                )
            }
        }

    }
}

@Composable
private fun ChatInfoSheetContentPrefix(
    colors: ChatUiColors
) {
    // contentDescription is null, so accessibility services skip this icon, and the placeholder
    // text carries the field's meaning.
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = colors.textHint
    )
}

@Composable
private fun ChatInfoSheetContentButtonLabel(
    isSearchingMemberCandidates: Boolean,
    colors: ChatUiColors
) {
    // While searching, the label becomes a small spinner next to the processing text. Otherwise it
    // is the plain search caption, so the button keeps one place but changes its content.
    if (isSearchingMemberCandidates) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.primary,
                strokeWidth = 2.dp
            )
            Text(stringResource(R.string.chat_search_processing))
        }
    } else {
        Text(stringResource(R.string.chat_search_button))
    }
}
