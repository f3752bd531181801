package ru.selnenor.chat.core.database

import ru.selnenor.chat.core.database.entity.ChatEntity

/**
 * Bulk upsert that first carries each incoming chat through
 * [MessageWriter.preserveDeviceLocalColumns], so device-local columns are not
 * overwritten blindly from the incoming entity.
 */
private class MessageWriterUpsertChats2(
    private val chats: List<ChatEntity>,
    private val writer: MessageWriter,
) {
    /**
     * Each chat passes through preserveDeviceLocalColumns before the write. upsertAll uses
     * REPLACE, so any column not carried over is lost.
     */
    suspend operator fun invoke() {
        val preserved = chats.map { writer.preserveDeviceLocalColumns(it) }
        writer.chatDao.upsertAll(preserved)
    }
}
