/*
 * Changes a member's role optimistically. The caller-built patched list is shown first, then the
 * repository call runs. On failure the caller's prev list is restored and a notice is set.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatMember

internal suspend fun BaseChatDetailViewModel.setMemberRoleBody(
    patched: List<ChatMember>,
    state: BaseChatDetailUiState,
    userId: String,
    newRole: String,
    prev: List<ChatMember>,
) {
    // Show the new role right away; it is rolled back to prev on failure.
    _uiState.value = _uiState.value.copy(
        members = patched,
    )
    // With no repository it returns after the optimistic update, so patched stays on screen.
    val repo = chatRepository ?: return
    val roomId = state.roomId
    // A failure whose message is exactly last_admin gets its own notice, and any other failure
    // gets the generic one.
    repo.setMemberRole(roomId, userId, newRole).fold(
        onSuccess = {
            logBase(
                "iNow",
                "event=chat_set_member_role_ok user=$userId role=$newRole",
            )
        },
        onFailure = { e ->
            val notice = when (e.message) {
                "last_admin" -> ChatDetailNotice.LastAdminRoleBlocked
                else -> ChatDetailNotice.RoleChangeFailed
            }
            _uiState.value = _uiState.value.copy(
                members = prev,
                error = notice,
            )
            logBase(
                "w",
                "event=chat_set_member_role_failed user=$userId role=$newRole err=${e.message}",
            )
        },
    )
}
