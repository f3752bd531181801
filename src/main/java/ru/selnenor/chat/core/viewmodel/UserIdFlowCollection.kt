/*
 * Watches the user id flow and acts when a non-blank id differs from the last non-blank one. It
 * writes the new id into UI state, reloads data unless a warm load already covered that user, then
 * notifies the view model of the switch. The first id seen only sets the baseline.
 */
package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.Flow

/**
 * Collector для userIdFlow в BaseChatsViewModel.
 *
 *   - user switch detection
 *   - warm-consumed check for skipping duplicate reload
 */
internal suspend fun BaseChatsViewModel.collectUserIdFlow(userIdFlow: Flow<String?>) {
    val viewModel = this
    var lastNonNullUserId: String? = null
    var userIdEmitSeq = 0
    userIdFlow.collect { userId ->
        userIdEmitSeq++
        viewModel.logBase(
            "iNow",
            "event=chat_user_id_emit vm=${viewModel.vmId} seq=$userIdEmitSeq value=${userId?.take(8) ?: "null"} last=${lastNonNullUserId?.take(8) ?: "null"}",
            true,
        )
        // Null or blank ids neither trigger a switch nor replace the baseline, so a, null, b still
        // counts as a switch from a to b.
        if (userId.isNullOrBlank()) return@collect
        if (lastNonNullUserId != null && lastNonNullUserId != userId) {
            val warmConsumed = viewModel.isWarmConsumedFor(userId)
            viewModel.logBase("iNow",
                "event=chat_user_changed prev=${lastNonNullUserId?.take(8) ?: "?"} new=${userId.take(8)} warm_consumed=$warmConsumed action=${if (warmConsumed) "update_currentUserId_only" else "update_currentUserId+reload"}",
                true)
            viewModel._uiState.value = viewModel._uiState.value.copy(currentUserId = userId)
            if (!warmConsumed) {
                viewModel.loadData()
            }
            viewModel.onUserSwitched(userId)
        }
        lastNonNullUserId = userId
    }
}
