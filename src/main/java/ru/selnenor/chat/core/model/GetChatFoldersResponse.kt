/*
 * Response holding chat folders, with an empty list as the Kotlin default.
 */
package ru.selnenor.chat.core.model

data class GetChatFoldersResponse(
    val folders: List<ChatFolder> = emptyList()
)
