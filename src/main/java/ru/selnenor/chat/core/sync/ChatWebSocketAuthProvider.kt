package ru.selnenor.chat.core.sync

/** Access token and identity for WebSocket authentication. */
interface ChatWebSocketAuthProvider {
    /**
     * Token and user id may be null; deviceId never is.
     */
    suspend fun accessToken(): String?
    suspend fun currentUserId(): String?
    suspend fun deviceId(): String
}
