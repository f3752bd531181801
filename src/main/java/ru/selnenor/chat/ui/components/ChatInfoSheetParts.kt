package ru.selnenor.chat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.viewmodel.CreateGroupParticipant
import ru.selnenor.chat.ui.R
import ru.selnenor.chat.ui.theme.ChatUiColors
import ru.selnenor.chat.ui.util.formatMuteRemaining

/*
 * The pieces the chat info sheet (ChatInfoSheetContent) is assembled from: the list items of the
 * sheet and the slots of its three dialogs (add member, invite confirmation, leave confirmation).
 * Each is small and used once, so they share this file.
 */

/**
 * Header item: in a private chat the other person (name, avatar, online state), otherwise the
 * room with its member count. The count line is hidden while members load.
 */
@Composable
internal fun chatInfoHeader(
    member: ChatMember?,
    members: List<ChatMember>,
    chatTitle: String,
    isPrivate: Boolean,
    isLoadingMembers: Boolean,
    colors: ChatUiColors,
    avatarUrl: String?,
    description: String?,
    isSaved: Boolean,
) {
    val peer = member.takeIf { isPrivate && !isSaved }
    ChatInfoHeader(
        chatTitle = peer?.name?.takeIf { it.isNotBlank() } ?: chatTitle,
        isDirect = isPrivate,
        isOnline = peer?.isOnline == true,
        memberCount = members.size,
        hideSubtitle = isLoadingMembers && !isPrivate,
        colors = colors,
        avatarUrl = peer?.avatarUrl?.takeIf { it.isNotBlank() } ?: avatarUrl,
        description = description,
        isSavedNotes = isSaved,
    )
}

/**
 * Group actions under the header: back to the chat, notifications (icon and label follow the mute
 * state), and leave, which only asks for confirmation through [showLeaveConfirm].
 */
@Composable
internal fun chatInfoActions(
    onCloseInfo: () -> Unit,
    onMuteClick: () -> Unit,
    isMuted: Boolean,
    muteState: ChatMuteState,
    colors: ChatUiColors,
    showLeaveConfirm: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val muteLabel = when {
        muteState is ChatMuteState.MutedUntil -> formatMuteRemaining(context, muteState.instantIso)
        muteState == ChatMuteState.MutedForever -> stringResource(R.string.chat_info_action_off)
        isMuted -> stringResource(R.string.chat_info_action_muted)
        else -> stringResource(R.string.chat_info_action_notifications)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        ChatInfoActionButton(Icons.Default.Chat, stringResource(R.string.chat_info_action_chat), onCloseInfo, colors)
        ChatInfoActionButton(
            icon = if (isMuted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
            label = muteLabel,
            onClick = onMuteClick,
            colors = colors,
            tint = if (isMuted) colors.primary else null,
        )
        ChatInfoActionButton(
            icon = Icons.Default.ExitToApp,
            label = stringResource(R.string.chat_info_action_leave),
            onClick = { showLeaveConfirm(true) },
            colors = colors,
            tint = colors.error,
        )
    }
}

/** Item that opens the group editor; shown to group admins only. */
@Composable
internal fun chatInfoEditGroup(onEditGroup: () -> Unit, colors: ChatUiColors) {
    Surface(
        onClick = onEditGroup,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors.cardBg,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.primary)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.chat_edit_group), color = colors.textPrimary, fontSize = 16.sp)
        }
    }
}

/** Item that opens the add-member dialog. */
@Composable
internal fun chatInfoAddMember(onShowAddMember: () -> Unit, colors: ChatUiColors) {
    AddMemberButton(onClick = onShowAddMember, colors = colors, modifier = Modifier.padding(vertical = 4.dp))
}

/** Spinner item while the member list loads. */
@Composable
internal fun chatInfoLoading(colors: ChatUiColors) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.primary, strokeWidth = 2.dp)
    }
}

/** Item shown when the group has no members to list. */
@Composable
internal fun chatInfoEmpty(colors: ChatUiColors) {
    Text(
        text = stringResource(R.string.chat_no_members),
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        color = colors.textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * Member item at [index]: a tap opens the member, and a group admin can promote, demote or
 * remove. Role changes go out as (userId, role) with the server's role names.
 */
@Composable
internal fun LazyItemScope.chatInfoMemberRow(
    members: List<ChatMember>,
    currentUserId: String,
    onMemberClick: (ChatMember) -> Unit,
    colors: ChatUiColors,
    isGroupAdmin: Boolean,
    onMemberAction: (userId: String, role: String) -> Unit,
    onRemoveMember: (userId: String) -> Unit,
    index: Int,
) {
    ChatInfoSheetMemberItem(
        items = members,
        index = index,
        currentUserId = currentUserId,
        onMemberClick = onMemberClick,
        colors = colors,
        canManageMembers = isGroupAdmin,
        onSetMemberRole = { member, role -> onMemberAction(member.userId, role.wireName) },
        onRemoveMember = { member -> onRemoveMember(member.userId) },
    )
}

/** Dismiss button of the add-member dialog. */
@Composable
internal fun addMemberDismiss(onDismiss: () -> Unit, dismissColor: Color) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.close), color = dismissColor)
    }
}

/** Title of the add-member dialog. */
@Composable
internal fun addMemberTitle(colors: ChatUiColors) {
    Text(stringResource(R.string.chat_add_member_title), color = colors.textPrimary)
}

/**
 * Body of the add-member dialog: a username search, then the found users while a search is active
 * and the family and contacts otherwise. Picking a candidate goes to [onSelectMember], which asks
 * for confirmation before anything is sent.
 */
@Composable
internal fun addMemberText(
    colors: ChatUiColors,
    memberSearchQuery: String,
    onMemberSearchQueryChange: (String) -> Unit,
    onSearchMembers: () -> Unit,
    accentColor: Color,
    memberSearchError: String?,
    isSearchingMembers: Boolean,
    memberSearchResults: List<CreateGroupParticipant>,
    availableParticipants: List<CreateGroupParticipant>,
    isMemberSearchActive: Boolean,
    hasMoreMembers: Boolean,
    warningColor: Color,
    onSelectMember: (CreateGroupParticipant) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.chat_add_member_desc), color = colors.textSecondary, fontSize = 14.sp)
        OutlinedTextField(
            value = memberSearchQuery,
            onValueChange = onMemberSearchQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.chat_member_search_placeholder)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = colors.textHint) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearchMembers() }),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                cursorColor = accentColor,
                focusedBorderColor = accentColor,
            ),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onSearchMembers, enabled = !isSearchingMembers) {
                Text(
                    stringResource(if (isSearchingMembers) R.string.chat_search_processing else R.string.chat_search_button),
                    color = accentColor,
                )
            }
        }
        if (memberSearchError != null) {
            Text(memberSearchError, color = colors.error, fontSize = 13.sp)
        }
        val candidates = if (isMemberSearchActive) memberSearchResults else availableParticipants
        Text(
            text = stringResource(if (isMemberSearchActive) R.string.chat_found_users else R.string.chat_family_and_contacts),
            color = colors.textHint,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (candidates.isEmpty() && !isSearchingMembers) {
            Text(
                text = stringResource(if (isMemberSearchActive) R.string.chat_no_users_found else R.string.chat_no_local_contacts),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
        }
        candidates.forEach { participant ->
            GroupMemberCandidateRow(participant, isSearchingMembers, colors, warningColor) { onSelectMember(participant) }
        }
        // More results exist than were listed; refining the query narrows them down.
        if (hasMoreMembers) {
            Text(stringResource(R.string.chat_search_show_more), color = accentColor, fontSize = 13.sp)
        }
    }
}

/** Confirm button of the invite dialog. */
@Composable
internal fun inviteConfirm(colors: ChatUiColors, onConfirm: () -> Unit) {
    TextButton(onClick = onConfirm) {
        Text(stringResource(R.string.chat_send_invite), color = colors.primary)
    }
}

/** Dismiss button of the invite dialog. */
@Composable
internal fun inviteDismiss(onDismiss: () -> Unit, dismissColor: Color) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.dialog_action_cancel), color = dismissColor)
    }
}

/** Title of the invite dialog. */
@Composable
internal fun inviteTitle(colors: ChatUiColors) {
    Text(stringResource(R.string.chat_invite_to_group_title), color = colors.textPrimary)
}

/** Body of the invite dialog: who is invited, and what happens. */
@Composable
internal fun inviteText(colors: ChatUiColors, participant: CreateGroupParticipant) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(participant.title, color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.chat_invite_to_group_desc), color = colors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(2.dp))
    }
}

/** Title of the leave dialog. */
@Composable
internal fun leaveTitle(colors: ChatUiColors) {
    Text(stringResource(R.string.chat_leave_chat_title), color = colors.textPrimary)
}

/** Body of the leave dialog. */
@Composable
internal fun leaveText(colors: ChatUiColors) {
    Text(stringResource(R.string.chat_leave_chat_desc), color = colors.textSecondary)
}

/** Confirm button of the leave dialog; destructive, so in the error colour. */
@Composable
internal fun leaveConfirm(colors: ChatUiColors, onConfirm: () -> Unit) {
    TextButton(onClick = onConfirm) {
        Text(stringResource(R.string.chat_info_action_leave), color = colors.error)
    }
}

/** Dismiss button of the leave dialog. */
@Composable
internal fun leaveDismiss(onDismiss: () -> Unit, dismissColor: Color) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.dialog_action_cancel), color = dismissColor)
    }
}
