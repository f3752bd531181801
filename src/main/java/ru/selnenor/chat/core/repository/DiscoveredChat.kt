package ru.selnenor.chat.core.repository

/**
 * A room that reached this device through a live event before it was in the local cache, for
 * example the first message of a new private chat. [discoveredAtMs] is the wall-clock time the
 * repository first saw it.
 */
data class DiscoveredChat(
    val roomId: String,
    val discoveredAtMs: Long,
)
