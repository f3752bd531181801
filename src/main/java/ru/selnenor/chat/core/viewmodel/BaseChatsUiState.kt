/*
 * Holds the chat list screen's state as one immutable value: rooms, folders with the selected one,
 * typing users and drafts per room, rooms with active calls, and error, notice and upsell flags.
 */
package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.ChatFolder
import ru.selnenor.chat.core.model.ChatRoom

/**
 * isLoading defaults to true, so a freshly built state reads as loading until a later copy sets it
 * false.
 */
data class BaseChatsUiState(
    val rooms: List<ChatRoom> = emptyList(),
    val isLoading: Boolean = true,
    val isOffline: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val createdRoomId: String? = null,
    val createdRoomTitle: String? = null,
    val currentUserId: String? = null,
    val typingByRoom: Map<String, Set<String>> = emptyMap(),
    val activeCallRoomIds: Set<String> = emptySet(),
    val pinUpsellPending: Boolean = false,
    // Папки чатов.
    /** Папки пользователя. Пустой — папок нет. */
    val folders: List<ChatFolder> = emptyList(),
    /** Выбранная папка. */
    val selectedFolderId: String? = null,
    val folderUpsellPending: Boolean = false,
    /** Черновики по roomId. */
    val draftByRoomId: Map<String, String> = emptyMap(),
)
