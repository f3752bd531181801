/*
 * Wraps the pinned messages read from pinned_messages; the list defaults to null.
 */
package ru.selnenor.chat.core.model

import com.google.gson.annotations.SerializedName

data class GetPinnedMessagesResponse(
    @SerializedName("pinned_messages")  val pinnedMessages: List<PinnedMessage>? = null,
)
