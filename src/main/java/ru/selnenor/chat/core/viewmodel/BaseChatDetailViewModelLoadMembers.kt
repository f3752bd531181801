/*
 * Fetches the room's member list through the chat repository and folds it into the view model's UI
 * state: members, room type, avatar, description and the current user's accept state. The loading
 * flag is raised only when no members are cached. It is cleared afterwards whether the call
 * succeeds, fails or throws.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.loadMembersBody() {
    try {
        // Without a repository nothing is loaded, and the loading flag is left untouched.
        val repo = chatRepository ?: return
        val hadCachedMembers = _uiState.value.members.isNotEmpty()
        
        // Only show loading indicator if we don't have cached data
        if (!hadCachedMembers) {
            _uiState.value = _uiState.value.copy(isLoadingMembers = true)
        }
        
        repo.getRoomMembersWithType(_uiState.value.roomId)
            .onSuccess { getMembersResponse ->
                val members = getMembersResponse.members ?: emptyList()
                // Update room type if backend provided it
                val roomType = getMembersResponse.roomType ?: _uiState.value.roomType
                // If the current user is not in the list, the accept state defaults to "accepted".
                val myChatMember = members.firstOrNull { it.userId == _uiState.value.currentUserId }
                val myAcceptState = myChatMember?.acceptState ?: "accepted"
                _uiState.value = _uiState.value.copy(
                    members = members,
                    roomType = roomType,
                    // For private rooms without an avatar, fall back to the other member's avatar
                    roomAvatarUrl = getMembersResponse.avatarUrl.takeIf { !it.isNullOrBlank() }
                        ?: if (roomType == "private") {
                            // For example, in a private room with users A and B, where A is
                            // current and the room has no avatar, B's avatar is used if it is not
                            // blank.
                            members.firstOrNull { it.userId != _uiState.value.currentUserId }
                                ?.avatarUrl
                                ?.takeIf { it.isNotBlank() }
                        } else {
                            null
                        },
                    roomDescription = getMembersResponse.description
                        ?.takeIf { it.isNotBlank() },
                    myAcceptState = myAcceptState
                )
                logBase(
                    "i",
                    "event=chat_detail_members_loaded count=${members.size} room_type=$roomType " +
                        "my_accept_state=$myAcceptState had_cached=$hadCachedMembers"
                )
            }
        // This also runs after a failed result, since only success is handled above.
        _uiState.value = _uiState.value.copy(isLoadingMembers = false)
    } catch (e: Exception) {
        logBase("e", "loadMembers CRASH: ${e.message}")
        _uiState.value = _uiState.value.copy(isLoadingMembers = false)
    }
}
