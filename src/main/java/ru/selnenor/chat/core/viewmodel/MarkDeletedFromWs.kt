package ru.selnenor.chat.core.viewmodel

import ru.selnenor.chat.core.model.DeleteMessagesResponse

/**
 * Mirrors a message deletion broadcast into the local Room mirror.
 * Failures are isolated: a thrown Room write is logged at warn and
 * not propagated.
 */
internal suspend fun BaseChatDetailViewModel.markDeletedFromWs(response: DeleteMessagesResponse) {
    val writer = messageWriter ?: return
    try {
        // The returned count is compared below against the number of ids sent.
        val affected = writer.markDeleted(response.messageIds)
        logBase(
            "i",
            "event=ws_delete_room_write_done sent=${response.messageIds.size} affected=$affected",
        )
        // If the server returned ids we couldn't find locally, the
        // affected-rows count is lower than the inbound list. Surface
        // a warn with up to five shortened ids.
        if (affected < response.messageIds.size) {
            // For example, sent 7 and affected 4 give count=3. The listed ids are the first five
            // sent, each cut to 8 chars, not only the orphans.
            logBase(
                "w",
                "event=ws_delete_orphan_ids count=${response.messageIds.size - affected} ids=${response.messageIds.take(5).joinToString(",") { it.take(8) }}",
            )
        }
    } catch (e: Throwable) {
        logBase("w", "event=ws_delete_room_write_failed type=${e.javaClass.simpleName} message=${e.message}")
    }
}
