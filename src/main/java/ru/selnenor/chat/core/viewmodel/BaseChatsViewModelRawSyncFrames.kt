package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.sync.ChatSyncManager

// Raw sync-frames: каждый фрейм передаётся в handleRawSyncFrame.
internal suspend fun BaseChatsViewModel.collectRawSyncFrames(syncManager: ChatSyncManager) {
    // Frames are handled one at a time, in arrival order.
    syncManager.rawFrames.collect { handleRawSyncFrame(it) }
}
