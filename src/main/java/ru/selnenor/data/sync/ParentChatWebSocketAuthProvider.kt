/*
 * Reads the first value of TokenManager's token and user-id flows for the chat WebSocket, and maps
 * blank or missing values to null.
 */
package ru.selnenor.data.sync

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.firstOrNull

import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider
import ru.selnenor.data.TokenManager

@Singleton
class ParentChatWebSocketAuthProvider @Inject constructor(
    private val tokenManager: TokenManager
) : ChatWebSocketAuthProvider {
    override suspend fun accessToken(): String? =
        tokenManager.accessToken.firstOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Exceptions from getOrCreatePushDeviceId are caught and turned into an empty string, so this
     * call does not throw.
     */
    override suspend fun deviceId(): String =
        runCatching { tokenManager.getOrCreatePushDeviceId() }.getOrElse { "" }

    override suspend fun currentUserId(): String? =
        tokenManager.userId.firstOrNull()?.takeIf { it.isNotBlank() }
}
