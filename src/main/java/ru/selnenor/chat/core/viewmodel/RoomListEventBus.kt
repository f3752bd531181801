package ru.selnenor.chat.core.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-wide channel from an open chat to the chat list: edits, deletions and status changes the
 * chat screen receives over its socket. Nothing is replayed; each flow buffers a few events so an
 * emitter is not held up by a slow collector, and emits suspend only when that buffer is full.
 */
object RoomListEventBus {
    val messageEdited = MutableSharedFlow<MessageEditInfo>(extraBufferCapacity = 16)

    val messageDeleted = MutableSharedFlow<MessageDeletedInfo>(extraBufferCapacity = 16)

    val messageStatusChanged = MutableSharedFlow<MessageStatusInfo>(extraBufferCapacity = 16)
}
