/*
 * One page of messages plus a has_more flag; the messages list is nullable.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class GetMessagesResponse(
    val messages: List<Message>?,
    @SerializedName("has_more") val hasMore: Boolean
)
