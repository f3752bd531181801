package ru.selnenor.chat.ui.screen

import ru.selnenor.chat.core.viewmodel.BaseChatDetailUiState

/**
 * How many people a group call started now would ring: every member except the current user and
 * bots. Callers ask for confirmation above a threshold, so ringing a large group is deliberate.
 */
internal fun groupCallRingableCount(state: BaseChatDetailUiState): Int =
    state.members.count { member -> member.userId != state.currentUserId && !member.isBot }
