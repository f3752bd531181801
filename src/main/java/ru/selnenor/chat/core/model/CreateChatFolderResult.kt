/*
 * Outcome of creating a chat folder: the created folder, a premium-required refusal, or the thrown
 * error.
 */
package ru.selnenor.chat.core.model

sealed class CreateChatFolderResult {
    data class Success(val folder: ChatFolder) : CreateChatFolderResult()
    object PremiumRequired : CreateChatFolderResult()
    data class Error(val throwable: Throwable) : CreateChatFolderResult()
}
