/*
 * Renders the member at a given index of a list as a ChatMemberRow and wraps the caller's
 * callbacks into the shapes the row expects. Taps on the current user's own row are dropped, the
 * two role callbacks fix the target role to ADMIN or MEMBER for this row's member, and removal is
 * passed through for it. Each wrapper is remembered on its inputs, so the same lambda instance is reused across
 * recompositions until one of them changes.
 */
package ru.selnenor.chat.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.selnenor.chat.core.model.ChatMember
import ru.selnenor.chat.core.model.GroupMemberRole
import ru.selnenor.chat.ui.theme.ChatUiColors

@Composable
fun LazyItemScope.ChatInfoSheetMemberItem(
    items: List<ChatMember>,
    index: Int,
    currentUserId: String,
    onMemberClick: (ChatMember) -> Unit,
    colors: ChatUiColors,
    canManageMembers: Boolean,
    onSetMemberRole: (ChatMember, GroupMemberRole) -> Unit,
    onRemoveMember: (ChatMember) -> Unit
) {
    val member = items[index]
    // member is a remember key so the lambda always captures the item now at this index; a member
    // whose userId equals currentUserId never triggers onMemberClick.
    val onClick = remember(member, currentUserId, onMemberClick) {
        { if (member.userId != currentUserId) onMemberClick(member) }
    }
    // This wrapper always sets ADMIN, whatever role the target holds.
    val onSetUserRole = remember(onSetMemberRole, member) {
        { _: String -> onSetMemberRole(member, GroupMemberRole.ADMIN) }
    }
    // This wrapper always sets MEMBER.
    val onRoleChanged = remember(onSetMemberRole, member) {
        { _: String -> onSetMemberRole(member, GroupMemberRole.MEMBER) }
    }
    val onRemove = remember(onRemoveMember, member) {
        { _: String -> onRemoveMember(member) }
    }
    ChatMemberRow(
        member = member,
        currentUserId = currentUserId,
        onClick = onClick,
        colors = colors,
        canManage = canManageMembers,
        onPromote = onSetUserRole,
        onDemote = onRoleChanged,
        onRemoveMember = onRemove
    )
}
