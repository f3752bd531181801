package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.sync.ChatSyncManager

// New-room discovered: при появлении новой комнаты перезагружаем список чатов.
internal suspend fun BaseChatsViewModel.collectNewRooms(syncManager: ChatSyncManager) {
    // Each discovered room triggers its own full reload, so several discoveries mean several
    // reloads.
    syncManager.newRoomDiscovered.collect { roomId ->
        logBase("iNow", "event=chat_list_new_room_refetch room_id=${roomId.take(8)}")
        // Полный refetch списка чатов.
        loadData()
    }
}
