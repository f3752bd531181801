package ru.selnenor.ui.chats

import ru.selnenor.chat.core.model.ChatFolder

/**
 * Режим диалога редактирования папок: закрыт, создание новой папки,
 * редактирование существующей.
 */
sealed class FolderEditState {
    object Closed : FolderEditState()
    object Creating : FolderEditState()
    /**
     * Only this mode carries data: the folder being edited.
     */
    data class Editing(val folder: ChatFolder) : FolderEditState()
}
