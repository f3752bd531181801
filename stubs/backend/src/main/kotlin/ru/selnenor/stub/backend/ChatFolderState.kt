/*
 * Backend stand-in (stubs/backend), not the product's server: a chat folder.
 */
package ru.selnenor.stub.backend

import java.time.Instant

/** A user's chat folder (the app's `ChatFolder`). */
class ChatFolderState(val id: String, val userId: String, var name: String, val createdAt: Instant) {
    var emoji: String? = null
    var orderIndex = 0
    var includeChatIds: List<String> = emptyList()
    var includeTypes: List<String> = emptyList()
    var updatedAt: Instant = createdAt
}
