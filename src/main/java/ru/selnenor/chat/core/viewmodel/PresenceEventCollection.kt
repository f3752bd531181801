/*
 * Forwards every presence event from the sync manager to the view model's room presence update,
 * tagged "sync_mgr", and drops events with a blank room or user id.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.sync.ChatSyncManager

/**
 * Collector для presence events от ChatSyncManager.
 */
internal suspend fun BaseChatsViewModel.collectPresenceEvents(syncManager: ChatSyncManager) {
    val viewModel = this
    syncManager.presenceEvents.collect { payload ->
        if (payload.roomId.isBlank() || payload.userId.isBlank()) return@collect
        viewModel.applyRoomPresenceUpdate(payload.roomId, payload.userId, payload.isOnline, "sync_mgr")
    }
}
