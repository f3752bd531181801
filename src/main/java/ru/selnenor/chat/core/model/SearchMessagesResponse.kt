package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

/**
 * Matches of a message search in one room, newest first; [total] counts all matches, of which
 * [hits] holds up to the requested limit.
 */
data class SearchMessagesResponse(
    val hits: List<MessageSearchHit> = emptyList(),
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
)
