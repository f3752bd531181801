/*
 * Refreshes the active group call banner: a found call is stored in UI state, while a missing call
 * or a failed fetch clears any shown banner. The shown event is logged only when the banner first
 * appears or its participant count changes.
 */
package ru.selnenor.chat.core.viewmodel

internal suspend fun BaseChatDetailViewModel.loadActiveGroupCallBanner(
    source: String,
    fetchActiveGroupCall: suspend (String) -> ActiveGroupCallInfo?,
) {
    val active = runCatching { fetchActiveGroupCall(roomId) }.getOrElse { null }
    val before = _uiState.value.activeGroupCall
    if (active != null) {
        _uiState.value = _uiState.value.copy(activeGroupCall = active)
        if (before == null || before.participantCount != active.participantCount) {
            logBase(
                "iNow",
                "event=group_call_banner_shown call_id=${active.callId.take(8)} " +
                    "count=${active.participantCount} source=$source",
            )
        }
    } else if (before != null) {
        _uiState.value = _uiState.value.copy(activeGroupCall = null)
        logBase("iNow", "event=group_call_banner_hidden reason=$source")
    }
}
