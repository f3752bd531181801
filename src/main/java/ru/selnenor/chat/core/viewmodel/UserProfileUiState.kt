/*
 * Immutable snapshot of a user profile screen, changed by copying with new field values; the
 * defaults give an empty name, no room, mute state AllOn and nothing playing.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatMuteState
import ru.selnenor.chat.core.model.PeerProfile

/**
 * The document, chat and call requests are nullable, and null means no such request is set.
 */
data class UserProfileUiState(
    val name: String = "",
    val avatarUrl: String? = null,
    val profile: PeerProfile? = null,
    val roomId: String? = null,
    val isSelf: Boolean = false,
    val muteState: ChatMuteState = ChatMuteState.AllOn,
    val media: SharedMediaTabsState = SharedMediaTabsState(),
    val playingAudioId: String? = null,
    val isAudioPlaying: Boolean = false,
    val documentToOpen: DocumentOpenRequest? = null,
    val mediaUnavailable: Boolean = false,
    val navigateToChat: NavigateToChatData? = null,
    val navigateToCall: NavigateToCallData? = null
)
