package ru.selnenor.chat.core.sync

import ru.selnenor.chat.core.model.Message

/**
 * Takes a Message from the core model package and returns at once without touching it.
 */
suspend fun handleSyncEvent17(message: Message) {
}
