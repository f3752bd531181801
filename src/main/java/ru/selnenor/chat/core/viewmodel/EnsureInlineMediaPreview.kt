package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.Message

/** Подгрузка inline-preview вложения сообщения по действию пользователя. */
internal fun BaseChatDetailViewModel.ensureInlineMediaPreviewTask(message: Message) {
    // Passes "user_action" as the trigger reason to the internal loader.
    ensureInlineMediaPreviewInternal(message, "user_action")
}
